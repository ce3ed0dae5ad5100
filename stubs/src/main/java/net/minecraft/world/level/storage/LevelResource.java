// Stand-in for Minecraft's LevelResource: a named file or folder inside a world folder.
package net.minecraft.world.level.storage;

/**
 * Names the world-folder files and folders that the other stubs resolve, each by a fixed path id.
 */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource OLD_LEVEL_DATA_FILE = new LevelResource("level.dat_old");
    public static final LevelResource LOCK_FILE = new LevelResource("session.lock");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
