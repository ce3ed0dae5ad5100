// Stand-in for Minecraft's PlayerDataStorage: the world's playerdata folder and the data fixer its files go through.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;

public class PlayerDataStorage {
    private final Path playerDir;
    private final DataFixer fixerUpper;

    public PlayerDataStorage(LevelStorageSource.LevelStorageAccess access, DataFixer fixerUpper) {
        this.playerDir = access.getLevelPath(LevelResource.PLAYER_DATA_DIR);
        this.fixerUpper = fixerUpper;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }
}
