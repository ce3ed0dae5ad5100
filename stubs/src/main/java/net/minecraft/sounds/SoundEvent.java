// Stand-in for Minecraft's SoundEvent: a sound event, a registry entry with no behaviour here.
package net.minecraft.sounds;

public class SoundEvent {
}
