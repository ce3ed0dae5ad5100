// Stand-in for Minecraft's Biome: a biome, a registry entry with no behaviour here.
package net.minecraft.world.level.biome;

public class Biome {
}
