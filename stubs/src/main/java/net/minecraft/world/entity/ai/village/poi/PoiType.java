// Stand-in for Minecraft's PoiType: a point-of-interest type, a registry entry with no behaviour here.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
