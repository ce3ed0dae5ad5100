// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.CavesAndCliffsRenames: a few biome ids renamed in 1.18.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public final class CavesAndCliffsRenames {
    /**
     * Ten of the renames only; the game's CavesAndCliffsRenames map holds more.
     */
    public static final Map<String, String> RENAMES = Map.of(
            "minecraft:mountains", "minecraft:windswept_hills",
            "minecraft:wooded_hills", "minecraft:forest",
            "minecraft:snowy_tundra", "minecraft:snowy_plains",
            "minecraft:badlands_plateau", "minecraft:badlands",
            "minecraft:giant_tree_taiga", "minecraft:old_growth_pine_taiga",
            "minecraft:stone_shore", "minecraft:stony_shore",
            "minecraft:jungle_edge", "minecraft:sparse_jungle",
            "minecraft:tall_birch_forest", "minecraft:old_growth_birch_forest",
            "minecraft:wooded_mountains", "minecraft:windswept_forest",
            "minecraft:shattered_savanna", "minecraft:windswept_savanna");

    private CavesAndCliffsRenames() {
    }
}
