/*
 * Maps identifiers that a saved world holds but the running game no longer registers onto current
 * entries while Forge resolves missing registry mappings. `register` hooks ten listeners onto
 * `MissingMappingsEvent.BUS`. Each listener walks the missing mappings of one registry and remaps
 * an entry to a live object, marks it ignored, or leaves it alone. Pure functions such as
 * `itemReplacement` and `soundReplacement` compute the target id. `requireMappingTarget` turns an
 * absent target into an `UnsafeRegistryUpgrade` error that halts loading. Enchantment, painting
 * and biome checks query a vanilla data lookup built once on first use.
 */
package briravel.lootable.upgrade;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.datafix.fixes.BiomeFix;
import net.minecraft.util.datafix.fixes.CavesAndCliffsRenames;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyRegistryMappings {
	/** Returns the current id of a renamed vanilla biome, or null when the id is unchanged. */
	public static Identifier biomeReplacement(Identifier old) {
		// Non-vanilla namespaces return null, so modded biome ids never pass through the vanilla
		// rename tables.
		if (!old.getNamespace().equals("minecraft")) return null;
		String name = old.toString();
		// The renames are chained, so an id produced by one step can be renamed again by a later
		// step; `getOrDefault` leaves unknown names unchanged.
		name = BiomeFix.BIOMES.getOrDefault(name, name);
		if (name.equals("minecraft:nether")) name = "minecraft:nether_wastes";
		name = CavesAndCliffsRenames.RENAMES.getOrDefault(name, name);
		if (name.equals("minecraft:deep_warm_ocean")) name = "minecraft:warm_ocean";
		// Null means no step changed the id; `biomes` relies on this to tell a renamed biome from
		// one whose id is unchanged.
		return name.equals(old.toString()) ? null : Identifier.parse(name);
	}

	/** Returns a replacement for a retired item id, or null when none is known. */
	public static Identifier itemReplacement(Identifier old) {
		if (!old.getNamespace().equals("minecraft")) return null;
		// Only the path is matched here, because the namespace was already checked above.
		return switch (old.getPath()) {
			case "pottery_shard_archer" -> Identifier.parse("minecraft:archer_pottery_sherd");
			case "pottery_shard_arms_up" -> Identifier.parse("minecraft:arms_up_pottery_sherd");
			case "pottery_shard_prize" -> Identifier.parse("minecraft:prize_pottery_sherd");
			case "pottery_shard_skull" -> Identifier.parse("minecraft:skull_pottery_sherd");
			case "sign" -> Identifier.parse("minecraft:oak_sign");
			case "rose_red" -> Identifier.parse("minecraft:red_dye");
			case "cactus_green" -> Identifier.parse("minecraft:green_dye");
			case "dandelion_yellow" -> Identifier.parse("minecraft:yellow_dye");
			case "grass_path" -> Identifier.parse("minecraft:dirt_path");
			case "zombie_pigman_spawn_egg" -> Identifier.parse("minecraft:zombified_piglin_spawn_egg");
			// `withDefaultNamespace` gives the same minecraft-namespaced id that `parse` gives for
			// the prefixed string.
			case "scute" -> Identifier.withDefaultNamespace("turtle_scute");
			case "chain" -> Identifier.withDefaultNamespace("iron_chain");
			case "grass" -> Identifier.withDefaultNamespace("short_grass");
			default -> null;
		};
	}

	/** Returns a replacement for a retired block id, or null when none is known. */
	public static Identifier blockReplacement(Identifier old) {
		if (!old.getNamespace().equals("minecraft")) return null;
		return switch (old.getPath()) {
			case "sign" -> Identifier.parse("minecraft:oak_sign");
			case "wall_sign" -> Identifier.parse("minecraft:oak_wall_sign");
			case "grass_path" -> Identifier.parse("minecraft:dirt_path");
			case "chain" -> Identifier.withDefaultNamespace("iron_chain");
			case "grass" -> Identifier.withDefaultNamespace("short_grass");
			default -> null;
		};
	}

	private static final Identifier OLD_XP_SOUND = Identifier.parse("minecraft:entity.experience_orb.touch");
	private static final Identifier XP_SOUND = Identifier.parse("minecraft:entity.experience_orb.pickup");
	/**
	 * The listener ignores this id only when both the jungle and the forest music events exist;
	 * otherwise it stops the upgrade.
	 */
	private static final Identifier OLD_JUNGLE_AND_FOREST_MUSIC = Identifier.parse("minecraft:music.overworld.jungle_and_forest");
	/**
	 * `sounds` ignores these ids, but only when the running game has no sound event under that id.
	 */
	private static final Set<Identifier> RETIRED_PARROT_SOUNDS = Set.of(
		Identifier.withDefaultNamespace("entity.parrot.imitate.enderman"),
		Identifier.withDefaultNamespace("entity.parrot.imitate.panda"),
		Identifier.withDefaultNamespace("entity.parrot.imitate.polar_bear"),
		Identifier.withDefaultNamespace("entity.parrot.imitate.wolf"),
		Identifier.withDefaultNamespace("entity.parrot.imitate.zombie_pigman")
	);
	/**
	 * `entities` ignores these ids only when the built-in entity registry no longer contains them.
	 */
	private static final Set<Identifier> SPLIT_ENTITIES = Set.of(
		Identifier.withDefaultNamespace("boat"),
		Identifier.withDefaultNamespace("chest_boat"),
		Identifier.withDefaultNamespace("potion")
	);
	/**
	 * This set is handled the same way as `RETIRED_PARROT_SOUNDS`, ignored only when the id is
	 * gone from the sound registry.
	 */
	private static final Set<Identifier> RETIRED_121_SOUNDS = Set.of(
		Identifier.withDefaultNamespace("entity.goat.screaming.horn_break"),
		Identifier.withDefaultNamespace("entity.puffer_fish.ambient"),
		Identifier.withDefaultNamespace("entity.wolf.howl"),
		Identifier.withDefaultNamespace("item.goat_horn.play")
	);

	private LegacyRegistryMappings() {
	}

	/**
	 * Strips the first matching legacy prefix from a vanilla attribute path, for example
	 * `minecraft:generic.max_health` becomes `minecraft:max_health`. Null, non-vanilla ids and ids
	 * without a prefix are returned unchanged. The length check keeps a bare `generic.` from
	 * becoming an empty path.
	 */
	public static Identifier canonicalAttributeId(Identifier id) {
		if (id == null || !id.getNamespace().equals("minecraft")) return id;
		String path = id.getPath();
		for (String prefix : List.of("generic.", "horse.", "player.", "zombie.")) {
			if (path.startsWith(prefix) && path.length() > prefix.length()) {
				return Identifier.withDefaultNamespace(path.substring(prefix.length()));
			}
		}
		return id;
	}

	/** Connect supported retired identifiers to their current equivalents. */
	public static void register() {
		// Each listener receives every missing-mappings event and filters by its own registry
		// through `getAllMappings`.
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::items);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::blocks);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::enchantments);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::paintings);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::potions);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::biomes);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::retiredPointsOfInterest);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::entities);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::memories);
		MissingMappingsEvent.BUS.addListener(LegacyRegistryMappings::sounds);
	}

	/**
	 * Returns the lookup's non-null result. A `RuntimeException` thrown by the lookup becomes the
	 * error's cause, while a null result raises the error with no cause.
	 */
	static <T> T requireMappingTarget(Supplier<T> lookup) {
		try {
			T target = lookup.get();
			if (target != null) return target;
		} catch (RuntimeException failure) {
			throw new UnsafeRegistryUpgrade(failure);
		}
		throw new UnsafeRegistryUpgrade(null);
	}

	/**
	 * The caller passes a `containsKey` result. When it is false, the error is thrown before the
	 * lookup runs.
	 */
	static <T> T requireMappingTarget(boolean present, Supplier<T> lookup) {
		if (!present) throw new UnsafeRegistryUpgrade(null);
		return requireMappingTarget(lookup);
	}

	/**
	 * This extends `Error`, so handlers that catch `Exception` do not swallow it and the load
	 * stops.
	 */
	private static final class UnsafeRegistryUpgrade extends Error {
		private static final long serialVersionUID = 1L;

		UnsafeRegistryUpgrade(Throwable cause) {
			super("Lootable Bodies stopped an unsafe vanilla registry conversion. Keep the original world and upgrade journal.", cause);
		}
	}

	/** Returns a replacement for a retired entity id, or null when none is known. */
	public static Identifier entityReplacement(Identifier old) {
		// This compares the full id, so an entity named `zombie_pigman` in another namespace is
		// left unmapped.
		return old.equals(Identifier.parse("minecraft:zombie_pigman")) ? Identifier.parse("minecraft:zombified_piglin") : null;
	}

	/** Returns a replacement for a retired sound id, or null when none is known. */
	public static Identifier soundReplacement(Identifier old) {
		// These three checks compare complete ids and run before the namespace guard. The path
		// checks below apply only to vanilla ids.
		if (old.equals(OLD_XP_SOUND)) return XP_SOUND;
		if (old.equals(Identifier.withDefaultNamespace("entity.leash_knot.break"))) return Identifier.withDefaultNamespace("item.lead.untied");
		if (old.equals(Identifier.withDefaultNamespace("entity.leash_knot.place"))) return Identifier.withDefaultNamespace("item.lead.tied");
		if (!old.getNamespace().equals("minecraft")) return null;
		if (old.getPath().equals("item.sweet_berries.pick_from_bush")) return Identifier.parse("minecraft:block.sweet_berry_bush.pick_berries");
		if (old.getPath().equals("music.nether")) return Identifier.parse("minecraft:music.nether.nether_wastes");
		if (old.getPath().equals("block.trial_spawner.ambient_charged")) return Identifier.withDefaultNamespace("block.trial_spawner.ambient_ominous");
		if (old.getPath().equals("block.trial_spawner.charge_activate")) return Identifier.withDefaultNamespace("block.trial_spawner.ominous_activate");
		if (old.getPath().equals("item.brush.brushing")) return Identifier.parse("minecraft:item.brush.brushing.generic");
		if (old.getPath().equals("item.brush.brush_sand_completed")) return Identifier.parse("minecraft:item.brush.brushing.sand.complete");
		// Covers the four zombie pigman sounds, for example `entity.zombie_pigman.hurt` becomes
		// `minecraft:entity.zombified_piglin.hurt`.
		for (String suffix : new String[]{"ambient", "angry", "death", "hurt"}) {
			if (old.getPath().equals("entity.zombie_pigman." + suffix)) return Identifier.parse("minecraft:entity.zombified_piglin." + suffix);
		}
		return null;
	}

	public static void retiredMemories(RegisterEvent event) {
		// Registers memory types with no codec (`Optional.empty()`) under two retired ids, so
		// saved references to these ids find a registered entry.
		event.register(Registries.MEMORY_MODULE_TYPE, Identifier.parse("minecraft:golem_last_seen_time"), () -> new MemoryModuleType<>(Optional.empty()));
		event.register(Registries.MEMORY_MODULE_TYPE, Identifier.parse("minecraft:interactable_doors"), () -> new MemoryModuleType<>(Optional.empty()));
	}

	public static void items(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<Item> mapping : event.getAllMappings(Registries.ITEM)) {
			Identifier replacement = itemReplacement(mapping.getKey());
			// A known rename whose target is not registered stops the load through
			// `requireMappingTarget`, rather than dropping the item.
			if (replacement != null) mapping.remap(requireMappingTarget(ForgeRegistries.ITEMS.containsKey(replacement), () -> ForgeRegistries.ITEMS.getValue(replacement)));
		}
	}

	public static void blocks(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<Block> mapping : event.getAllMappings(Registries.BLOCK)) {
			Identifier replacement = blockReplacement(mapping.getKey());
			if (replacement != null) mapping.remap(requireMappingTarget(ForgeRegistries.BLOCKS.containsKey(replacement), () -> ForgeRegistries.BLOCKS.getValue(replacement)));
		}
	}

	static Identifier enchantmentReplacement(Identifier old) {
		return old.equals(Identifier.withDefaultNamespace("sweeping")) ? Identifier.withDefaultNamespace("sweeping_edge") : null;
	}

	/** Ignore a renamed vanilla enchantment when its replacement exists in vanilla data, otherwise stop the upgrade. */
	public static void enchantments(MissingMappingsEvent event) {
		// Enchantments are checked against vanilla data rather than a live Forge registry, and a
		// found replacement leads to `ignore` rather than `remap`.
		for (MissingMappingsEvent.Mapping<Enchantment> mapping : event.getAllMappings(Registries.ENCHANTMENT)) {
			Identifier replacement = enchantmentReplacement(mapping.getKey());
			if (replacement == null) continue;
			// A known rename whose replacement is absent from vanilla data is treated as unsafe.
			if (VanillaData.LOOKUP.lookupOrThrow(Registries.ENCHANTMENT).get(ResourceKey.create(Registries.ENCHANTMENT, replacement)).isEmpty()) {
				throw new UnsafeRegistryUpgrade(null);
			}
			mapping.ignore();
		}
	}

	/**
	 * Keeping `LOOKUP` in a nested holder class means `createLookup` runs only when a listener
	 * first touches it.
	 */
	private static final class VanillaData {
		static final HolderLookup.Provider LOOKUP = VanillaRegistries.createLookup();
	}

	public static void paintings(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<PaintingVariant> mapping : event.getAllMappings(Registries.PAINTING_VARIANT)) {
			// Only variants still defined in vanilla data are ignored; modded or unknown variants
			// are left for other handling.
			if (vanillaPaintingVariant(mapping.getKey())) mapping.ignore();
		}
	}

	static boolean vanillaPaintingVariant(Identifier key) {
		return key.getNamespace().equals("minecraft") && VanillaData.LOOKUP.lookupOrThrow(Registries.PAINTING_VARIANT).get(ResourceKey.create(Registries.PAINTING_VARIANT, key)).isPresent();
	}

	static boolean retiredPotion(Identifier key) {
		return key.equals(Identifier.withDefaultNamespace("empty"));
	}

	public static void potions(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<Potion> mapping : event.getAllMappings(Registries.POTION)) {
			// `minecraft:empty` is ignored only while an empty `PotionContents` carries no potion.
			if (retiredPotion(mapping.getKey()) && PotionContents.EMPTY.potion().isEmpty()) mapping.ignore();
		}
	}

	public static void biomes(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<Biome> mapping : event.getAllMappings(Registries.BIOME)) {
			// Modded biomes are skipped entirely.
			if (!mapping.getKey().getNamespace().equals("minecraft")) continue;
			Identifier replacement = biomeReplacement(mapping.getKey());
			// The current id is the replacement if there is one, otherwise the original id. If it
			// exists in vanilla data the mapping is ignored, for example a chain ending at
			// `warm_ocean`. If it is missing after a rename the upgrade stops. If it is missing
			// with no rename the mapping is left alone.
			Identifier current = replacement == null ? mapping.getKey() : replacement;
			if (VanillaData.LOOKUP.lookupOrThrow(Registries.BIOME).get(ResourceKey.create(Registries.BIOME, current)).isPresent()) {
				mapping.ignore();
			} else if (replacement != null) {
				throw new UnsafeRegistryUpgrade(null);
			}
		}
	}

	/** Ignore the retired unemployed and nitwit POI types. */
	public static void retiredPointsOfInterest(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<PoiType> mapping : event.getAllMappings(Registries.POINT_OF_INTEREST_TYPE)) {
			// Only these two exact ids are ignored; any other missing point-of-interest type is
			// skipped.
			if (!mapping.getKey().equals(Identifier.parse("minecraft:unemployed")) && !mapping.getKey().equals(Identifier.parse("minecraft:nitwit"))) continue;
			mapping.ignore();
		}
	}

	public static void entities(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<EntityType<?>> mapping : event.getAllMappings(Registries.ENTITY_TYPE)) {
			// A split entity that still exists falls through, and `entityReplacement` then returns
			// null for it, so that entity is left unmapped.
			if (SPLIT_ENTITIES.contains(mapping.getKey()) && !BuiltInRegistries.ENTITY_TYPE.containsKey(mapping.getKey())) {
				mapping.ignore();
				continue;
			}
			Identifier replacement = entityReplacement(mapping.getKey());
			if (replacement != null) mapping.remap(requireMappingTarget(ForgeRegistries.ENTITY_TYPES.containsKey(replacement), () -> ForgeRegistries.ENTITY_TYPES.getValue(replacement)));
		}
	}

	public static void memories(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<MemoryModuleType<?>> mapping : event.getAllMappings(Registries.MEMORY_MODULE_TYPE)) {
			// The old `opened_doors` memory is remapped to `doors_to_close`, and the load stops if
			// that target is not registered.
			if (mapping.getKey().equals(Identifier.parse("minecraft:opened_doors"))) mapping.remap(requireMappingTarget(ForgeRegistries.MEMORY_MODULE_TYPES.containsKey(Identifier.parse("minecraft:doors_to_close")), () -> ForgeRegistries.MEMORY_MODULE_TYPES.getValue(Identifier.parse("minecraft:doors_to_close"))));
		}
	}

	public static void sounds(MissingMappingsEvent event) {
		for (MissingMappingsEvent.Mapping<SoundEvent> mapping : event.getAllMappings(Registries.SOUND_EVENT)) {
			if (RETIRED_PARROT_SOUNDS.contains(mapping.getKey()) || RETIRED_121_SOUNDS.contains(mapping.getKey())) {
				// `continue` leaves the mapping untouched when the sound still exists.
				if (BuiltInRegistries.SOUND_EVENT.containsKey(mapping.getKey())) continue;
				mapping.ignore();
			}
			else if (mapping.getKey().equals(OLD_JUNGLE_AND_FOREST_MUSIC)) {
				// Ignoring the old combined track is accepted only when both separate tracks are
				// registered.
				if (BuiltInRegistries.SOUND_EVENT.containsKey(Identifier.parse("minecraft:music.overworld.jungle")) && BuiltInRegistries.SOUND_EVENT.containsKey(Identifier.parse("minecraft:music.overworld.forest"))) {
					mapping.ignore();
				} else {
					throw new UnsafeRegistryUpgrade(null);
				}
			} else {
				Identifier replacement = soundReplacement(mapping.getKey());
				// Any other vanilla sound with a known rename is remapped, and a rename whose
				// target is missing stops the load.
				if (replacement != null) mapping.remap(requireMappingTarget(ForgeRegistries.SOUND_EVENTS.containsKey(replacement), () -> ForgeRegistries.SOUND_EVENTS.getValue(replacement)));
			}
		}
	}
}
