/*
 * Tests how configured rules steer a corpse's damage, void handling, decay, falling, buoyancy,
 * starting loot and nametag. Each test sets rules with TestGame.rules, which first resets all of
 * them to default, then builds a fresh corpse with corpse(level) and advances the server with
 * tick. Several tests change a rule on an existing corpse, which checks that the rule is read when
 * it is used, not when the corpse is made.
 */
package briravel.lootable.entities;

import static briravel.lootable.TestGame.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briravel.lootable.TestGame;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class CorpseRulesTest {
	/** The corpse of a player who died holding a sword and 30 cobblestone, at (0.5, 64, 0.5) on solid ground. */
	private static EntityLootableBody corpse(ServerLevel level) {
		// Clearing first lets findFirst find the new corpse and lets drops count only its items.
		level.getEntities().clear();
		ServerPlayer owner = TestGame.player("Owner");
		// Teleporting into the given level is what makes the nether tests produce a nether corpse.
		owner.teleportTo(level, 0.5, 64, 0.5);
		owner.setItemSlot(EquipmentSlot.MAINHAND, stack("iron_sword", 1));
		owner.getInventory().setItem(9, stack("cobblestone", 30));
		owner.hurtServer(level, level.damageSources().generic(), 100F);
		return (EntityLootableBody) level.getEntities().stream().filter(EntityLootableBody.class::isInstance)
			.findFirst().orElseThrow();
	}

	private static long drops(ServerLevel level) {
		return level.getEntities().stream().filter(ItemEntity.class::isInstance).count();
	}

	private static void tick(ServerLevel level, int times) {
		for (int i = 0; i < times; i++) {
			level.tick();
		}
	}

	@Test
	void weaponsRuleDecidesWhetherAttacksBreakTheCorpse() {
		TestGame.rules("hurt_by_weapons", "false");
		ServerLevel level = TestGame.overworld();
		EntityLootableBody corpse = corpse(level);
		ServerPlayer attacker = TestGame.player("Attacker");
		attacker.attack(corpse);
		// 20 is the corpse's health with default rules; the refused attack took none of it.
		assertEquals(20F, corpse.getHealth());

		// With 8 HP, one attack leaves the corpse alive and a second kills it, spilling the sword
		// and the cobblestone as 2 item entities.
		TestGame.rules("hurt_by_weapons", "true", "corpse_HP", "8");
		corpse = corpse(level);
		attacker = TestGame.player("Attacker");
		attacker.attack(corpse);
		assertTrue(corpse.isAlive());
		attacker.attack(corpse);
		assertFalse(corpse.isAlive());
		assertEquals(2, drops(level));
	}

	@Test
	void environmentRuleGovernsFallDamageAndWallsNeverHurt() {
		TestGame.rules("hurt_by_environment", "false", "hurt_by_misc", "true");
		ServerLevel level = TestGame.overworld();
		EntityLootableBody corpse = corpse(level);
		assertFalse(corpse.hurtServer(level, level.damageSources().fall(), 5F));
		// A wall hit is refused even though hurt_by_misc is on, and again after
		// hurt_by_environment is enabled.
		assertFalse(corpse.hurtServer(level, level.damageSources().inWall(), 5F));
		TestGame.rules("hurt_by_environment", "true", "hurt_by_misc", "true");
		assertTrue(corpse.hurtServer(level, level.damageSources().fall(), 5F));
		assertFalse(corpse.hurtServer(level, level.damageSources().inWall(), 5F));
		// Only the allowed fall hit counted: 20 - 5 = 15.
		assertEquals(15F, corpse.getHealth());
	}

	@Test
	void voidDestroysEvenInvulnerableCorpsesUnlessRecovered() {
		TestGame.rules("prevent_void_loss", "false");
		ServerLevel nether = TestGame.nether();
		EntityLootableBody corpse = corpse(nether);
		// Invulnerability does not protect it: with recovery off, the void removes the corpse
		// within 5 ticks and drops nothing.
		corpse.setInvulnerable(true);
		corpse.setPos(0.5, -200, 0.5);
		tick(nether, 5);
		assertFalse(corpse.isAlive());
		assertEquals(0, drops(nether));

		// With recovery and a platform per dimension, the corpse stays in the nether, one block
		// above its lowest layer, on a block placed there, items intact.
		TestGame.rules("prevent_void_loss", "true", "dim_specific_platform", "true");
		corpse = corpse(nether);
		corpse.setPos(0.5, -200, 0.5);
		tick(nether, 5);
		assertSame(nether, corpse.level());
		assertEquals(nether.getMinY() + 1, corpse.getY());
		assertNotNull(nether.getBlock(0, nether.getMinY(), 0));
		assertEquals("1 minecraft:iron_sword", corpse.getItem(4).toString());

		// Without the per-dimension platform, the same fall sends the corpse to the overworld.
		TestGame.rules("prevent_void_loss", "true", "dim_specific_platform", "false");
		corpse.setPos(0.5, -200, 0.5);
		tick(nether, 1);
		assertSame(TestGame.overworld(), corpse.level());
	}

	@Test
	void decayAfterConfiguredTimeUnlessEmptyOnly() {
		// A 0:0:5 decay time is 100 ticks, as the later 99 + 1 shows; with empty_only_decay the
		// corpse still holds items, so it survives 150 ticks.
		TestGame.rules("enable_corpse_decay", "true", "corpse_decay_time", "0:0:5", "empty_only_decay", "true");
		ServerLevel level = TestGame.overworld();
		EntityLootableBody corpse = corpse(level);
		tick(level, 150);
		assertTrue(corpse.isAlive());

		TestGame.rules("enable_corpse_decay", "true", "corpse_decay_time", "0:0:5", "empty_only_decay", "false");
		corpse = corpse(level);
		tick(level, 99);
		assertTrue(corpse.isAlive());
		tick(level, 1);
		assertFalse(corpse.isAlive());
		// Decay spills the contents: the sword and the cobblestone.
		assertEquals(2, drops(level));
	}

	@Test
	void fastFallingCorpseLandsOnTheFirstSolidBlock() {
		TestGame.rules();
		ServerLevel level = TestGame.overworld();
		EntityLootableBody corpse = corpse(level);
		corpse.setPos(0.5, 100, 0.5);
		tick(level, 40);
		// From y 100 the corpse should stop on the stone at y 63, resting at exactly 64.0 after 40
		// ticks.
		assertEquals(64.0, corpse.getY());
	}

	@Test
	void buoyancyLiftsCorpseInWater() {
		ServerLevel level = TestGame.overworld();
		level.setBlock(0, 64, 0, ForgeRegistries.BLOCKS.getValue(Identifier.withDefaultNamespace("water")));
		// The block is reset in finally so a failing assertion does not leave water above the
		// stone for later tests.
		try {
			TestGame.rules("enable_corpse_buoyancy", "true");
			EntityLootableBody corpse = corpse(level);
			tick(level, 1);
			assertTrue(corpse.getY() > 64);
			TestGame.rules("enable_corpse_buoyancy", "false");
			// With buoyancy off, the same corpse sinks below 64.5 in one tick.
			corpse.setPos(0.5, 64.5, 0.5);
			tick(level, 1);
			assertTrue(corpse.getY() < 64.5);
		} finally {
			level.setBlock(0, 64, 0, null);
		}
	}

	@Test
	void newCorpsesGetBonesAndLoseTheirDecayedShare() {
		TestGame.rules("add_bones_to_corpse", "true", "item_decay_rate", "0.5");
		EntityLootableBody corpse = corpse(TestGame.overworld());
		// A decay rate of 0.5 halves 30 cobblestone to 15; 3 bones are added in the next slot, and
		// the single sword is kept whole.
		assertEquals("15 minecraft:cobblestone", corpse.getItem(6).toString());
		assertEquals("3 minecraft:bone", corpse.getItem(7).toString());
		assertEquals("1 minecraft:iron_sword", corpse.getItem(4).toString());
	}

	@Test
	void nametagFollowsDisplayRule() {
		TestGame.rules("display_nametag", "false");
		EntityLootableBody corpse = corpse(TestGame.overworld());
		assertFalse(corpse.shouldShowName());
		TestGame.rules("display_nametag", "true");
		// The same corpse follows the changed rule without being rebuilt.
		assertTrue(corpse.shouldShowName());
	}

	@Test
	void damageKindsSortSources() {
		ServerLevel level = TestGame.overworld();
		ServerPlayer attacker = TestGame.player("Attacker");
		assertEquals(CorpseDamageRules.Kind.ATTACK, CorpseDamageRules.kind(level.damageSources().playerAttack(attacker)));
		assertEquals(CorpseDamageRules.Kind.ENVIRONMENT,
			CorpseDamageRules.kind(level.damageSources().source(DamageTypes.FALLING_ANVIL, attacker)));
		assertEquals(CorpseDamageRules.Kind.MISC, CorpseDamageRules.kind(level.damageSources().generic()));
		// Fall damage is refused even when every flag passed is true.
		assertFalse(CorpseDamageRules.allows(level.damageSources().fall(), true, true, true, true));
	}
}
