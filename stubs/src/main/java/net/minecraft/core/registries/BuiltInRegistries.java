// Stand-in for Minecraft's BuiltInRegistries: the same registries Forge exposes.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    /**
     * Each field is the Forge registry object itself, whereas Minecraft's fields are vanilla's own
     * registry instances.
     */
    public static final Registry<Item> ITEM = ForgeRegistries.ITEMS;
    public static final Registry<EntityType<?>> ENTITY_TYPE = ForgeRegistries.ENTITY_TYPES;
    public static final Registry<SoundEvent> SOUND_EVENT = ForgeRegistries.SOUND_EVENTS;

    private BuiltInRegistries() {
    }
}
