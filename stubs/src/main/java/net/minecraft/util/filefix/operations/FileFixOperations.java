// Stand-in for Minecraft's FileFixOperations: the moves a file fix is built from.
package net.minecraft.util.filefix.operations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.util.filefix.FileFixOperation;
import net.minecraft.util.filefix.access.FileRelation;

public final class FileFixOperations {
    private FileFixOperations() {
    }

    /** Moves a file or folder when it exists; an existing destination aborts the fix. */
    public static FileFixOperation move(String from, String to) {
        return base -> {
            Path source = base.resolve(from);
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            Path target = base.resolve(to);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Cannot move " + source + ": " + target + " exists");
            }
            Files.createDirectories(target.getParent());
            Files.move(source, target);
        };
    }

    /** Applies the operations inside each folder of the relation. */
    public static FileFixOperation applyInFolders(FileRelation relation, List<FileFixOperation> operations) {
        return base -> {
            for (Path folder : relation.folders(base)) {
                for (FileFixOperation operation : operations) {
                    operation.apply(folder);
                }
            }
        };
    }

    /** For each existing source folder: applies the operations inside it, then moves it to its destination. */
    public static FileFixOperation groupMove(Map<String, String> moves, List<FileFixOperation> operations) {
        return base -> {
            for (Map.Entry<String, String> entry : new TreeMap<>(moves).entrySet()) {
                Path source = base.resolve(entry.getKey());
                if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                for (FileFixOperation operation : operations) {
                    operation.apply(source);
                }
                move(entry.getKey(), entry.getValue()).apply(base);
            }
        };
    }

    /** Deletes a folder left empty by the moves. */
    public static FileFixOperation deleteIfEmpty(String folder) {
        return base -> {
            Path path = base.resolve(folder);
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (var children = Files.list(path)) {
                    if (children.findAny().isEmpty()) {
                        Files.delete(path);
                    }
                }
            }
        };
    }
}
