// Stand-in for Minecraft's DedicatedServer: the server without a client; its levels' files are read and saved here.
package net.minecraft.server.dedicated;

import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage.Position;
import net.minecraft.world.level.levelgen.structure.LegacyStructureDataHandler;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.SavedDataStorage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DedicatedServer extends MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();
    /** The dimensions the stand-in knows, with their folder under dimensions/minecraft. */
    private static final Map<ResourceKey<Level>, String> DIMENSIONS = new LinkedHashMap<>();
    static {
        DIMENSIONS.put(Level.OVERWORLD, "overworld");
        DIMENSIONS.put(Level.NETHER, "the_nether");
        DIMENSIONS.put(Level.END, "the_end");
    }

    private final List<LevelFiles> files = new ArrayList<>();

    public DedicatedServer(LevelStorageSource.LevelStorageAccess storage, DataFixer fixer, PlayerDataStorage players) {
        super(storage, fixer, players);
    }

    /**
     * Creates a level for the overworld and for each other dimension that has a folder, adds it, and loads its
     * saved chunks, entity chunks and forge/capabilities.dat; chunks saved without a DataVersion count as fallbackVersion.
     */
    public void loadLevels(int fallbackVersion) throws IOException {
        // Only the three vanilla dimensions are looked up; the game loads every dimension in its
        // registry, modded ones included.
        Path root = storageSource().getLevelPath(LevelResource.ROOT).resolve("dimensions/minecraft");
        for (Map.Entry<ResourceKey<Level>, String> dimension : DIMENSIONS.entrySet()) {
            Path folder = root.resolve(dimension.getValue());
            if (dimension.getKey() != Level.OVERWORLD && !Files.isDirectory(folder)) {
                continue;
            }
            CompoundTag context = new CompoundTag();
            context.putString("dimension", "minecraft:" + dimension.getValue());
            SimpleRegionStorage terrain = new SimpleRegionStorage(folder.resolve("region"), getFixerUpper(),
                    DataFixTypes.CHUNK, context, new LegacyStructureDataHandler());
            SimpleRegionStorage entities = new SimpleRegionStorage(folder.resolve("entities"), getFixerUpper(),
                    DataFixTypes.ENTITY_CHUNK, context, null);
            ServerLevel level = new ServerLevel(this, dimension.getKey(), terrain);
            addLevel(level);
            LevelFiles loaded = new LevelFiles(level, terrain, entities, new SavedDataStorage(folder.resolve("data"), getFixerUpper()));
            loaded.load(fallbackVersion);
            files.add(loaded);
        }
    }

    /** Writes every level's chunks, entity chunks and saved data back. */
    public void saveLevels() throws IOException {
        for (LevelFiles level : files) {
            level.save();
        }
    }

    /** Where a loaded entity came from: a terrain chunk's entity list or an entity chunk. */
    private record Origin(boolean entityChunk, Position position) {
    }

    private static final class LevelFiles {
        private final ServerLevel level;
        private final SimpleRegionStorage terrain;
        private final SimpleRegionStorage entities;
        private final SavedDataStorage data;
        private final Map<Position, CompoundTag> chunks = new LinkedHashMap<>();
        private final List<Position> entityChunks = new ArrayList<>();
        private final Map<Entity, Origin> origins = new IdentityHashMap<>();
        /** Saved entities whose id no registry knows: written back as they were read. */
        private final Map<Origin, ListTag> kept = new HashMap<>();

        LevelFiles(ServerLevel level, SimpleRegionStorage terrain, SimpleRegionStorage entities, SavedDataStorage data) {
            this.level = level;
            this.terrain = terrain;
            this.entities = entities;
            this.data = data;
        }

        void load(int fallbackVersion) throws IOException {
            // Every saved chunk is read and upgraded up front; the game loads chunks only as they
            // are needed, through its chunk map.
            for (Position position : terrain.savedChunks()) {
                CompoundTag chunk = terrain.upgradeChunkTag(terrain.read(position.x(), position.z()), fallbackVersion);
                chunks.put(position, chunk);
                spawn(entityList(chunk), new Origin(false, position));
            }
            for (Position position : entities.savedChunks()) {
                CompoundTag chunk = entities.upgradeChunkTag(entities.read(position.x(), position.z()), fallbackVersion);
                entityChunks.add(position);
                spawn(chunk.getListOrEmpty("Entities"), new Origin(true, position));
            }
            CompoundTag capabilities = data.read("forge/capabilities", null, fallbackVersion);
            LOGGER.info("Loaded {}: {} chunk(s), {} entity chunk(s), {} entities ({} kept unread){}", level.dimension(),
                    chunks.size(), entityChunks.size(), origins.size(),
                    kept.values().stream().mapToInt(ListTag::size).sum(),
                    capabilities.isEmpty() ? "" : ", forge/capabilities.dat");
        }

        private void spawn(ListTag saved, Origin origin) {
            for (Tag value : saved) {
                if (!(value instanceof CompoundTag tag)) {
                    continue;
                }
                Optional<Entity> entity = EntityType.create(tag, level);
                if (entity.isPresent() && level.addFreshEntity(entity.get())) {
                    origins.put(entity.get(), origin);
                } else {
                    LOGGER.warn("Keeping saved entity {} in chunk {} as it was", tag.getStringOr("id", "?"), origin.position());
                    // An entity that fails to load or to join the level is kept and written back
                    // unchanged; the game logs it and drops it.
                    kept.computeIfAbsent(origin, key -> new ListTag()).add(tag.copy());
                }
            }
        }

        /** Terrain chunks hold entities in Level.Entities (the old layout) or in entities. */
        private static ListTag entityList(CompoundTag chunk) {
            return chunk.get("Level") instanceof CompoundTag level ? level.getListOrEmpty("Entities") : chunk.getListOrEmpty("entities");
        }

        /**
         * Each live entity goes to the chunk it stands in, within the store it came from; an entity that left the
         * loaded terrain chunks stays in its old chunk, and new entities go to entity chunks.
         */
        private Origin target(Entity entity) {
            Origin origin = origins.get(entity);
            Position here = new Position(entity.chunkX(), entity.chunkZ());
            if (origin == null || origin.entityChunk()) {
                return new Origin(true, here);
            }
            return chunks.containsKey(here) ? new Origin(false, here) : origin;
        }

        void save() throws IOException {
            Map<Origin, ListTag> lists = new HashMap<>();
            kept.forEach((origin, tags) -> lists.put(origin, tags.copy()));
            int count = 0;
            for (Entity entity : level.getEntities()) {
                if (!entity.isRemoved() && !(entity instanceof Player)) {
                    lists.computeIfAbsent(target(entity), key -> new ListTag()).add(entity.saveWithId());
                    count++;
                }
            }
            for (Map.Entry<Position, CompoundTag> chunk : chunks.entrySet()) {
                CompoundTag tag = chunk.getValue().copy();
                ListTag saved = lists.getOrDefault(new Origin(false, chunk.getKey()), new ListTag());
                if (tag.get("Level") instanceof CompoundTag legacy) {
                    legacy.put("Entities", saved);
                } else {
                    tag.put("entities", saved);
                }
                // Every loaded chunk is rewritten on each save, changed or not; the game writes
                // back only chunks marked unsaved.
                tag.putInt("DataVersion", LevelStorageSource.DATA_VERSION);
                terrain.write(chunk.getKey().x(), chunk.getKey().z(), tag);
            }
            for (Map.Entry<Origin, ListTag> list : lists.entrySet()) {
                if (list.getKey().entityChunk() && !entityChunks.contains(list.getKey().position())) {
                    entityChunks.add(list.getKey().position());
                }
            }
            for (Position position : entityChunks) {
                CompoundTag tag = new CompoundTag();
                tag.putInt("DataVersion", LevelStorageSource.DATA_VERSION);
                tag.putIntArray("Position", new int[] {position.x(), position.z()});
                tag.put("Entities", lists.getOrDefault(new Origin(true, position), new ListTag()));
                entities.write(position.x(), position.z(), tag);
            }
            // Both region stores are closed on every save; the game's save leaves them open and
            // closes them only when the level shuts down.
            terrain.close();
            entities.close();
            data.saveAll();
            LOGGER.info("Saved {}: {} chunk(s), {} entity chunk(s), {} entities", level.dimension(), chunks.size(),
                    entityChunks.size(), count);
        }
    }
}
