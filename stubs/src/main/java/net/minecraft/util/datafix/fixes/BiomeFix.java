// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.BiomeFix: a few biome ids renamed by the 1.13 flattening.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public final class BiomeFix {
    /**
     * Ten of the renames only; the game's BiomeFix map holds many more.
     */
    public static final Map<String, String> BIOMES = Map.of(
            "minecraft:extreme_hills", "minecraft:mountains",
            "minecraft:forest_hills", "minecraft:wooded_hills",
            "minecraft:hell", "minecraft:nether",
            "minecraft:ice_flats", "minecraft:snowy_tundra",
            "minecraft:mesa_clear_rock", "minecraft:badlands_plateau",
            "minecraft:mutated_plains", "minecraft:sunflower_plains",
            "minecraft:roofed_forest", "minecraft:dark_forest",
            "minecraft:redwood_taiga", "minecraft:giant_tree_taiga",
            "minecraft:sky", "minecraft:the_end",
            "minecraft:stone_beach", "minecraft:stone_shore");

    private BiomeFix() {
    }
}
