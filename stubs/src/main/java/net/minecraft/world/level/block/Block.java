// Stand-in for Minecraft's Block: a block, a registry entry with no behaviour here.
package net.minecraft.world.level.block;

public class Block {
}
