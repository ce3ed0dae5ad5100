// Stand-in for Minecraft's Potion: a potion, a registry entry with no behaviour here.
package net.minecraft.world.item.alchemy;

public class Potion {
}
