// Stand-in for Forge's ForgeRegistries, holding the vanilla ids the mod names and a few it uses
// (-Dminecraft.content.without=id,id plays a game build that lacks those ids).
package net.minecraftforge.registries;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    private static final List<String> WITHOUT = Arrays.asList(System.getProperty("minecraft.content.without", "").split(","));
    public static final ForgeRegistry<Item> ITEMS = GameData.create(Registries.ITEM);
    public static final ForgeRegistry<Block> BLOCKS = GameData.create(Registries.BLOCK);
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = GameData.create(Registries.ENTITY_TYPE);
    public static final ForgeRegistry<SoundEvent> SOUND_EVENTS = GameData.create(Registries.SOUND_EVENT);
    public static final ForgeRegistry<MobEffect> MOB_EFFECTS = GameData.create(Registries.MOB_EFFECT);
    public static final ForgeRegistry<MemoryModuleType<?>> MEMORY_MODULE_TYPES = GameData.create(Registries.MEMORY_MODULE_TYPE);
    public static final ForgeRegistry<PoiType> POI_TYPES = GameData.create(Registries.POINT_OF_INTEREST_TYPE);
    public static final ForgeRegistry<Potion> POTIONS = GameData.create(Registries.POTION);
    public static final ForgeRegistry<MenuType<?>> MENU_TYPES = GameData.create(Registries.MENU);

    static {
        // Only the ids listed here exist, unlike Forge's registries, which hold every vanilla
        // entry, and each entry is a bare object with default properties rather than the vanilla
        // one.
        fill(ITEMS, () -> new Item(new Item.Properties()), "red_dye", "green_dye", "yellow_dye", "oak_sign",
                "dirt_path", "zombified_piglin_spawn_egg", "turtle_scute", "iron_chain", "short_grass",
                "archer_pottery_sherd", "arms_up_pottery_sherd", "prize_pottery_sherd", "skull_pottery_sherd",
                "bone", "stick", "cobblestone");
        fill(ITEMS, () -> new Item(new Item.Properties().durability(250)), "iron_sword");
        fill(ITEMS, () -> new Item(new Item.Properties().durability(165).equippable(EquipmentSlot.HEAD)), "iron_helmet");
        fill(ITEMS, () -> new Item(new Item.Properties().equippable(EquipmentSlot.HEAD)), "carved_pumpkin");
        fill(ITEMS, () -> new Item(new Item.Properties().durability(240).equippable(EquipmentSlot.CHEST)), "iron_chestplate");
        fill(ITEMS, () -> new Item(new Item.Properties().durability(225).equippable(EquipmentSlot.LEGS)), "iron_leggings");
        fill(ITEMS, () -> new Item(new Item.Properties().durability(195).equippable(EquipmentSlot.FEET)), "iron_boots");
        fill(BLOCKS, Block::new, "oak_sign", "oak_wall_sign", "dirt_path", "iron_chain", "short_grass", "stone",
                "cobblestone", "water");
        // Each of these types builds plain Entity instances, whereas vanilla types build their own
        // entity classes.
        fill(ENTITY_TYPES, () -> EntityType.Builder.<Entity>of(Entity::new, MobCategory.MISC).build(), "zombified_piglin",
                "armor_stand", "oak_boat", "splash_potion", "player");
        fill(ENTITY_TYPES, () -> EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).build(), "item");
        fill(SOUND_EVENTS, SoundEvent::new, "entity.experience_orb.pickup", "item.lead.untied", "item.lead.tied",
                "block.sweet_berry_bush.pick_berries", "music.nether.nether_wastes", "block.trial_spawner.ambient_ominous",
                "block.trial_spawner.ominous_activate", "item.brush.brushing.generic",
                "item.brush.brushing.sand.complete", "entity.zombified_piglin.ambient", "entity.zombified_piglin.angry",
                "entity.zombified_piglin.death", "entity.zombified_piglin.hurt", "music.overworld.jungle",
                "music.overworld.forest");
        // These effects are bare MobEffect objects with none of vanilla's category, colour or
        // attribute modifiers.
        fill(MOB_EFFECTS, MobEffect::new, "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
                "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
                "water_breathing", "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison", "wither",
                "health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "unluck", "slow_falling",
                "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness");
        fill(MEMORY_MODULE_TYPES, () -> new MemoryModuleType<>(Optional.empty()), "doors_to_close", "home");
        fill(POI_TYPES, PoiType::new, "home", "meeting");
        fill(POTIONS, Potion::new, "water", "awkward");
    }

    private ForgeRegistries() {
    }

    /** Runs the static initialiser, so the vanilla registries exist before the registry events. */
    static void init() {
    }

    private static <T> void fill(ForgeRegistry<T> registry, Supplier<? extends T> factory, String... paths) {
        for (String path : paths) {
            Identifier id = Identifier.withDefaultNamespace(path);
            if (!WITHOUT.contains(id.toString())) {
                registry.register(id, factory.get());
            }
        }
    }
}
