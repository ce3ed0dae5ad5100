// Stand-in for Minecraft's saved-data storage: a dimension's data folder whose .dat files are read, fixed and saved back.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;

public class SavedDataStorage {
    private final Path dataFolder;
    private final DataFixer fixerUpper;
    private final Map<String, CompoundTag> loaded = new LinkedHashMap<>();

    public SavedDataStorage(Path dataFolder, DataFixer fixerUpper) {
        this.dataFolder = dataFolder;
        this.fixerUpper = fixerUpper;
    }

    /** Loads data/NAME.dat (NAME may hold a folder, as in forge/capabilities); empty when the file is missing. */
    public CompoundTag read(String name, DataFixTypes type, int defaultVersion) throws IOException {
        CompoundTag tag = loaded.get(name);
        if (tag == null) {
            Path file = dataFolder.resolve(name + ".dat");
            tag = Files.isRegularFile(file) ? readTagFromDisk(file, type, defaultVersion) : new CompoundTag();
            loaded.put(name, tag);
        }
        return tag;
    }

    /** Reads one gzip NBT file; a non-null type runs the fixer from the file's DataVersion (or defaultVersion). */
    public CompoundTag readTagFromDisk(Path file, DataFixTypes type, int defaultVersion) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024 * 1024));
        if (type == null) {
            return tag;
        }
        CompoundTag fixed = type.update(fixerUpper, tag, NbtUtils.getDataVersion(tag, defaultVersion), LevelStorageSource.DATA_VERSION);
        return NbtUtils.addDataVersion(fixed, LevelStorageSource.DATA_VERSION);
    }

    /** Writes every loaded, non-empty file back, stamped with the current data version. */
    public void saveAll() throws IOException {
        for (Map.Entry<String, CompoundTag> entry : loaded.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                CompoundTag tag = entry.getValue().copy();
                tag.putInt("DataVersion", LevelStorageSource.DATA_VERSION);
                LevelStorageSource.writeCompressed(tag, dataFolder.resolve(entry.getKey() + ".dat"));
            }
        }
    }
}
