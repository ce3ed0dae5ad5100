// Stand-in for Minecraft's PaintingVariant: a painting variant, a registry entry with no behaviour here.
package net.minecraft.world.entity.decoration.painting;

public class PaintingVariant {
}
