// Stand-in for Minecraft's MobEffect: a status effect, a registry entry with no behaviour here.
package net.minecraft.world.effect;

public class MobEffect {
}
