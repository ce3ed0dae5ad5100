// Stand-in for Minecraft's ServerChunkCache: holds the level's chunk map (its region storage).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ServerChunkCache {
    public final SimpleRegionStorage chunkMap;

    public ServerChunkCache(SimpleRegionStorage chunkMap) {
        this.chunkMap = chunkMap;
    }
}
