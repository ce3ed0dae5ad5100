/*
 * Resolves a saved mob effect record to a registered effect holder. It prefers a string "id", then
 * a non-empty "forge:id" string, then a numeric legacy id used as an index into a name table. Any
 * ambiguity, bad type, unparsable id or unregistered effect gives null.
 */
package briravel.lootable.entities;

import briravel.lootable.upgrade.NativeNbt;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

final class SavedEffectIdentity {
	private static final String[] LEGACY_NAMES = {
		"", "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage",
		"jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing",
		"invisibility", "blindness", "night_vision", "hunger", "weakness", "poison", "wither",
		"health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "unluck",
		"slow_falling", "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness"
	};

	private SavedEffectIdentity() {
	}

	static Holder<MobEffect> resolve(CompoundTag record, Long legacyId) {
		if (record.contains("id")) {
			// A record holding "id" alongside "Id" or "forge:id" is ambiguous and is rejected.
			return record.contains("Id") || record.contains("forge:id") ? null : named(record, "id");
		}
		if (record.contains("forge:id")) {
			// A "forge:id" of any type other than an NBT string rejects the record instead of
			// falling back.
			if (!NativeNbt.hasType(record, "forge:id", Tag.TAG_STRING)) {
				return null;
			}
			// An empty "forge:id" falls through to the legacy id.
			if (!record.getStringOr("forge:id", "").isEmpty()) {
				return named(record, "forge:id");
			}
		}
		// The range is checked on the Long before intValue, so a large id cannot wrap into the
		// table; valid indices run from 1 to 33.
		if (legacyId == null || legacyId <= 0L || legacyId >= LEGACY_NAMES.length) {
			return null;
		}
		// For example, legacy id 3 picks LEGACY_NAMES[3] in the default namespace.
		return holder(Identifier.withDefaultNamespace(LEGACY_NAMES[legacyId.intValue()]));
	}

	private static Holder<MobEffect> named(CompoundTag record, String field) {
		return NativeNbt.hasType(record, field, Tag.TAG_STRING) ? holder(Identifier.tryParse(record.getStringOr(field, ""))) : null;
	}

	private static Holder<MobEffect> holder(Identifier id) {
		if (id == null) {
			return null;
		}
		// An unregistered id gives null rather than a default effect.
		return ForgeRegistries.MOB_EFFECTS.getHolder(id).orElse(null);
	}
}
