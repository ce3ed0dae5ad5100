// Stand-in for Forge's FMLPaths: the game's folders, config/ under the working folder (or -Dlootablebodies.configdir).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("lootablebodies.configdir", "config")).toAbsolutePath();
    }
}
