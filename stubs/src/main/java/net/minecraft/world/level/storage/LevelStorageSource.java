// Stand-in for Minecraft's LevelStorageSource: world folders under a base folder, opened through a locked LevelStorageAccess.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public class LevelStorageSource {
    /** The save data version this stand-in game writes (level.dat, chunks, saved data). */
    public static final int DATA_VERSION = 4903;

    private final Path baseDir;
    private final DataFixer fixerUpper;

    public LevelStorageSource(Path baseDir, DataFixer fixerUpper) {
        this.baseDir = baseDir;
        this.fixerUpper = fixerUpper;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    /** Opens (creating it when missing) the world folder named levelId and takes its session.lock. */
    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(levelId);
    }

    /** Writes a gzip NBT file through a temporary file beside it, so a failed write leaves the old file. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            NbtIo.writeCompressed(tag, out);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(String levelId) throws IOException {
            this.levelDirectory = baseDir.resolve(levelId);
            Files.createDirectories(levelDirectory);
            this.lockChannel = FileChannel.open(levelDirectory.resolve(LevelResource.LOCK_FILE.getId()),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            this.lock = lockChannel.tryLock();
            if (lock == null) {
                lockChannel.close();
                throw new IOException("The world " + levelDirectory + " is in use by another server");
            }
        }

        public Path getLevelPath(LevelResource resource) {
            return resource == LevelResource.ROOT ? levelDirectory : levelDirectory.resolve(resource.getId());
        }

        public boolean hasWorldData() {
            return Files.isRegularFile(getLevelPath(LevelResource.LEVEL_DATA_FILE))
                    || Files.isRegularFile(getLevelPath(LevelResource.OLD_LEVEL_DATA_FILE));
        }

        /** level.dat's root compound, unconverted. */
        public Dynamic<?> getDataTag() throws IOException {
            return readLevelData(getLevelPath(LevelResource.LEVEL_DATA_FILE));
        }

        /** level.dat_old's root compound, read when level.dat cannot be. */
        public Dynamic<?> getDataTagFallback() throws IOException {
            return readLevelData(getLevelPath(LevelResource.OLD_LEVEL_DATA_FILE));
        }

        private Dynamic<?> readLevelData(Path file) throws IOException {
            return new Dynamic<Tag>(NbtOps.INSTANCE, NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024 * 1024)));
        }

        /**
         * Writes level.dat as the host does: a new root holding Data and the host's own root entries
         * (Forge's FML data, passed by the caller); the previous file becomes level.dat_old.
         */
        public void saveDataTag(CompoundTag levelData, CompoundTag hostEntries) throws IOException {
            CompoundTag root = hostEntries.copy();
            root.put("Data", levelData.copy());
            writeLevelData(root);
        }

        private void writeLevelData(CompoundTag root) throws IOException {
            Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            if (Files.isRegularFile(file)) {
                Files.copy(file, getLevelPath(LevelResource.OLD_LEVEL_DATA_FILE), StandardCopyOption.REPLACE_EXISTING);
            }
            writeCompressed(root, file);
        }

        @Override
        public void close() throws IOException {
            if (lockChannel.isOpen()) {
                lock.release();
                lockChannel.close();
            }
        }
    }
}
