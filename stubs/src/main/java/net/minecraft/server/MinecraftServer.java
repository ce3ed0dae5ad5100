// Stand-in for Minecraft's MinecraftServer: its levels, data fixer and player data, ticking, and the server
// lifecycle events (about to start, each level loaded, stopped).
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * Nothing is saved or closed when the server stops; the game's stopServer saves players and levels
 * and closes them.
 */
public class MinecraftServer {
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final DataFixer fixerUpper;
    private final PlayerDataStorage playerDataStorage;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, DataFixer fixerUpper,
            PlayerDataStorage playerDataStorage) {
        this.storageSource = storageSource;
        this.fixerUpper = fixerUpper;
        this.playerDataStorage = playerDataStorage;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public PlayerDataStorage getPlayerDataStorage() {
        return playerDataStorage;
    }

    public LevelStorageSource.LevelStorageAccess storageSource() {
        return storageSource;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    /** Posted before any level exists. */
    public void startServer() {
        ServerAboutToStartEvent.BUS.post(new ServerAboutToStartEvent(this));
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        LevelEvent.Load.BUS.post(new LevelEvent.Load(level));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public java.util.Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /**
     * Each level ticks once per call, with no time budget; the game's tickServer takes a
     * BooleanSupplier and also runs autosaves and other work.
     */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    public void stopServer() {
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(this));
    }
}
