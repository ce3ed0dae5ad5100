// Stand-in for Minecraft's FileRelation: a set of folders of a world that a file fix acts in.
package net.minecraft.util.filefix.access;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public enum FileRelation {
    /** dimensions/NAMESPACE/NAME/data of every dimension in the dimensions layout. */
    DIMENSIONS_DATA;

    public List<Path> folders(Path world) throws IOException {
        List<Path> folders = new ArrayList<>();
        Path dimensions = world.resolve("dimensions");
        if (!Files.isDirectory(dimensions)) {
            return folders;
        }
        try (Stream<Path> found = Files.find(dimensions, 3, (path, attributes) -> attributes.isDirectory()
                && dimensions.relativize(path).getNameCount() == 3 && path.getFileName().toString().equals("data"))) {
            found.sorted().forEach(folders::add);
        }
        return folders;
    }
}
