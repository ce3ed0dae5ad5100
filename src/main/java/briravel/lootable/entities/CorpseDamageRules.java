/*
 * Sorts damage sources into void, attack, environment or miscellaneous, then decides whether a
 * corpse takes a hit from its kind and the given flags. Wall suffocation is checked on its own by
 * isWall.
 */
package briravel.lootable.entities;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

final class CorpseDamageRules {
	enum Kind {
		VOID,
		ATTACK,
		ENVIRONMENT,
		MISC
	}

	private CorpseDamageRules() {
	}

	static Kind kind(DamageSource source) {
		if (source == null) {
			return Kind.MISC;
		}
		// Void is tested first so allows can let it through even for invulnerable corpses; the
		// message id catches sources without the registered type.
		if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || "outOfWorld".equals(source.getMsgId())) {
			return Kind.VOID;
		}
		// Falling anvils and blocks are matched before the entity test, so they count as
		// environment even when an entity is attached.
		if (source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.FALLING_BLOCK)) {
			return Kind.ENVIRONMENT;
		}
		if (source.getEntity() != null || source.getDirectEntity() != null) {
			return Kind.ATTACK;
		}
		if (source.is(DamageTypes.CACTUS)
				|| source.is(DamageTypes.FALL)
				|| source.is(DamageTypes.FLY_INTO_WALL)
				|| source.is(DamageTypes.IN_FIRE)
				|| source.is(DamageTypes.LAVA)
				|| source.is(DamageTypes.MAGIC)
				|| source.is(DamageTypes.LIGHTNING_BOLT)
				|| source.is(DamageTypes.ON_FIRE)) {
			return Kind.ENVIRONMENT;
		}

		// Last fallback by message id, ignoring case; a source matching none of these ends as
		// miscellaneous.
		for (String environmental : new String[] {"anvil", "cactus", "fall", "fallingBlock", "flyIntoWall", "inFire", "lava", "magic", "lightningBolt", "onFire"}) {
			if (environmental.equalsIgnoreCase(source.getMsgId())) {
				return Kind.ENVIRONMENT;
			}
		}
		return Kind.MISC;
	}

	static boolean isWall(DamageSource source) {
		return source != null && (source.is(DamageTypes.IN_WALL) || "inWall".equals(source.getMsgId()));
	}

	static boolean allows(DamageSource source, boolean invulnerable, boolean attacks, boolean environment, boolean miscellaneous) {
		Kind kind = kind(source);
		// Void always passes; otherwise an invulnerable corpse refuses every hit, and a null
		// source falls to the miscellaneous flag.
		if (kind == Kind.VOID) {
			return true;
		}
		if (invulnerable) {
			return false;
		}
		return kind == Kind.ATTACK ? attacks : kind == Kind.ENVIRONMENT ? environment : miscellaneous;
	}
}
