// Stand-in for Minecraft's CompressedNbt: a gzip NBT file a file fix reads and rewrites as a Dynamic.
package net.minecraft.util.filefix.access;

import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.apache.logging.log4j.LogManager;

public class CompressedNbt {
    /** How a missing file is reported: OPTIONAL silently, REQUIRED with a warning. Either way readFile is empty. */
    public enum MissingSeverity {
        OPTIONAL,
        REQUIRED
    }

    private final Path path;
    private final MissingSeverity severity;

    public CompressedNbt(Path path, MissingSeverity severity) {
        this.path = path;
        this.severity = severity;
    }

    public Optional<Dynamic<?>> readFile() throws IOException {
        if (!Files.isRegularFile(path)) {
            if (severity == MissingSeverity.REQUIRED) {
                LogManager.getLogger().warn("File fix: {} is missing", path);
            }
            return Optional.empty();
        }
        return Optional.of(new Dynamic<Tag>(NbtOps.INSTANCE, NbtIo.readCompressed(path, NbtAccounter.create(64L * 1024 * 1024))));
    }

    public void writeFile(Dynamic<?> value) throws IOException {
        if (!(value.convert(NbtOps.INSTANCE).getValue() instanceof CompoundTag root)) {
            throw new IOException("Not a compound: " + path);
        }
        LevelStorageSource.writeCompressed(root, path);
    }
}
