// Stand-in for Minecraft's Enchantment: an enchantment, a registry entry with no behaviour here.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
