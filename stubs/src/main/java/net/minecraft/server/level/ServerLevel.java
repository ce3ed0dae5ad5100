// Stand-in for Minecraft's ServerLevel: a server dimension whose chunks are kept by region storage.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, SimpleRegionStorage chunkMap) {
        super(dimension, false);
        this.server = server;
        // This chunk source only wraps the given region storage; the game's ServerChunkCache
        // builds its own chunk map and generator.
        this.chunkSource = new ServerChunkCache(chunkMap);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
