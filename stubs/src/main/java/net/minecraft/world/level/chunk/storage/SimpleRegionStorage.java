// Stand-in for Minecraft's SimpleRegionStorage: one folder of region files (terrain or entity chunks) and their upgrade.
package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.levelgen.structure.LegacyStructureDataHandler;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Keeps each region file of the folder as an in-memory map of encoded entries, loaded on first
 * use. write only changes that map and marks the file, and flush or close then rewrites each
 * marked file whole. The game's storage hands reads and writes to a background IO worker and
 * returns futures. Here they run synchronously on the caller's thread, and read returns the tag
 * itself.
 */
public class SimpleRegionStorage implements AutoCloseable {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private final Path folder;
    private final DataFixer fixerUpper;
    private final DataFixTypes dataFixType;
    private final CompoundTag datafixingContext;
    /** Only terrain storages have one; null for entity chunks. */
    private final LegacyStructureDataHandler legacyStructures;
    private final Map<Path, Map<Integer, byte[]>> regions = new HashMap<>();
    private final Set<Path> dirty = new LinkedHashSet<>();

    public SimpleRegionStorage(Path folder, DataFixer fixerUpper, DataFixTypes dataFixType,
            CompoundTag datafixingContext, LegacyStructureDataHandler legacyStructures) {
        this.folder = folder;
        this.fixerUpper = fixerUpper;
        this.dataFixType = dataFixType;
        this.datafixingContext = datafixingContext;
        this.legacyStructures = legacyStructures;
    }

    public record Position(int x, int z) {
    }

    /** Every chunk saved in the folder's region files. */
    public List<Position> savedChunks() throws IOException {
        List<Position> chunks = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return chunks;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "r.*.mca")) {
            for (Path file : files) {
                Matcher name = REGION.matcher(file.getFileName().toString());
                if (!name.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(name.group(1));
                int regionZ = Integer.parseInt(name.group(2));
                for (int slot : entries(file).keySet()) {
                    chunks.add(new Position(regionX * 32 + (slot & 31), regionZ * 32 + (slot >> 5)));
                }
            }
        }
        return chunks;
    }

    /** The stored chunk tag as saved, or null. */
    public CompoundTag read(int x, int z) throws IOException {
        byte[] entry = entries(regionFile(x, z)).get(slot(x, z));
        return entry == null ? null : RegionFile.decode(entry);
    }

    /** Runs the data fixer on a read chunk: from its DataVersion (fallbackVersion when unstamped) to the current one. */
    public CompoundTag upgradeChunkTag(CompoundTag tag, int fallbackVersion) {
        CompoundTag copy = tag.copy();
        injectDatafixingContext(copy, datafixingContext);
        CompoundTag fixed = dataFixType.update(fixerUpper, copy, NbtUtils.getDataVersion(copy, fallbackVersion),
                LevelStorageSource.DATA_VERSION);
        if (legacyStructures != null && fixed.getCompoundOrEmpty("Level").getBooleanOr("hasLegacyStructureData", false)) {
            fixed = legacyStructures.updateFromLegacy(fixed);
        }
        fixed.remove("__context");
        return NbtUtils.addDataVersion(fixed, LevelStorageSource.DATA_VERSION);
    }

    /** Stores a chunk tag; it reaches the disk on flush. */
    public void write(int x, int z, CompoundTag tag) throws IOException {
        Path file = regionFile(x, z);
        entries(file).put(slot(x, z), RegionFile.encode(tag));
        dirty.add(file);
    }

    public void flush() throws IOException {
        for (Path file : dirty) {
            RegionFile.writeEntries(file, regions.get(file));
        }
        dirty.clear();
    }

    @Override
    public void close() throws IOException {
        flush();
        regions.clear();
    }

    /** Puts the datafixing context (dimension, generator) under "__context"; the upgrade removes it again. */
    public static void injectDatafixingContext(CompoundTag tag, CompoundTag context) {
        if (context != null) {
            tag.put("__context", context.copy());
        }
    }

    private Map<Integer, byte[]> entries(Path file) throws IOException {
        Map<Integer, byte[]> entries = regions.get(file);
        if (entries == null) {
            entries = RegionFile.readEntries(file);
            regions.put(file, entries);
        }
        return entries;
    }

    private Path regionFile(int x, int z) {
        return folder.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca");
    }

    private static int slot(int x, int z) {
        return (x & 31) + (z & 31) * 32;
    }
}
