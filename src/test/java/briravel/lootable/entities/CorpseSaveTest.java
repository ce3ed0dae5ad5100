/*
 * Tests how a corpse survives being saved as NBT and loaded back with load, which builds the
 * entity from a tag in the overworld. One test round-trips a real corpse, keeping items, owner and
 * unknown keys and rewriting legacy effect lists; the others build tags by hand to check slot
 * placement, the records kept for items that cannot be read, and the conversion of old item
 * records on load.
 */
package briravel.lootable.entities;

import static briravel.lootable.TestGame.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import briravel.lootable.TestGame;

import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

class CorpseSaveTest {
	private static EntityLootableBody load(CompoundTag saved) {
		return (EntityLootableBody) EntityType.create(saved, TestGame.overworld()).orElseThrow();
	}

	/**
	 * Builds an effect record with a single id key and a duration of 200; it is used both for
	 * inputs and for the expected output.
	 */
	private static CompoundTag effect(String key, Tag value) {
		CompoundTag record = new CompoundTag();
		record.put(key, value);
		record.putInt("duration", 200);
		return record;
	}

	@Test
	void corpseKeepsItemsOwnerEffectsAndUnknownKeys() {
		TestGame.rules();
		ServerLevel level = TestGame.overworld();
		ServerPlayer owner = TestGame.player("Keeper");
		owner.setItemSlot(EquipmentSlot.HEAD, stack("iron_helmet", 1));
		owner.getInventory().setItem(3, stack("cobblestone", 30));
		owner.hurtServer(level, level.damageSources().generic(), 100F);
		CompoundTag saved = level.getEntities().stream().filter(EntityLootableBody.class::isInstance).findFirst()
			.orElseThrow().saveWithId();
		// A key the corpse does not know must still be there after a round trip.
		saved.putString("AddedByAnotherVersion", "kept");
		// Four legacy records keyed by id, forge:id, a byte Id, and one with both id and Id.
		ListTag effects = new ListTag();
		effects.add(effect("id", net.minecraft.nbt.StringTag.valueOf("minecraft:speed")));
		effects.add(effect("forge:id", net.minecraft.nbt.StringTag.valueOf("minecraft:speed")));
		effects.add(effect("Id", ByteTag.valueOf((byte) 1)));
		CompoundTag ambiguous = effect("id", net.minecraft.nbt.StringTag.valueOf("minecraft:speed"));
		ambiguous.putByte("Id", (byte) 2);
		effects.add(ambiguous);
		saved.put("ActiveEffects", effects);

		EntityLootableBody loaded = load(saved);
		assertEquals("1 minecraft:iron_helmet", loaded.getItem(0).toString());
		assertEquals("30 minecraft:cobblestone", loaded.getItem(6).toString());
		assertEquals(owner.getGameProfile(), loaded.getOwner());

		CompoundTag again = loaded.saveWithId();
		assertEquals("kept", again.getStringOr("AddedByAnotherVersion", ""));
		assertEquals(15, again.getIntOr("LootableBodiesDataVersion", 0));
		// The first three, whichever key they used, must come back in the id form; the one
		// carrying both keys comes back unchanged, and the legacy list name is gone.
		ListTag resaved = again.getListOrEmpty("active_effects");
		for (int i = 0; i < 3; i++) {
			assertEquals(effect("id", net.minecraft.nbt.StringTag.valueOf("minecraft:speed")), resaved.getCompoundOrEmpty(i));
		}
		assertEquals(ambiguous, resaved.getCompoundOrEmpty(3));
		assertFalse(again.contains("ActiveEffects"));
	}

	/**
	 * Builds an item record in the lowercase count form with a Slot byte.
	 */
	private static CompoundTag saved(String id, int count, int slot) {
		CompoundTag item = new CompoundTag();
		item.putString("id", "minecraft:" + id);
		item.putInt("count", count);
		item.putByte("Slot", (byte) slot);
		return item;
	}

	@Test
	void stacksTakeTheirOwnSlotsFirstAndUnreadableOnesStayAsRecords() {
		CompoundTag saved = new CompoundTag();
		saved.putString("id", "lootablebodies:corpse");
		saved.putInt("LootableBodiesDataVersion", 15);
		saved.put("Equipment", new ListTag(java.util.List.of(saved("iron_boots", 1, 9))));
		// The stick should fill storage slot 6 and the boots slot 7; the unknown item cannot be
		// read.
		saved.put("Items", new ListTag(java.util.List.of(saved("stick", 1, 0), saved("not_an_item", 2, 1))));

		EntityLootableBody loaded = load(saved);
		assertEquals("1 minecraft:stick", loaded.getItem(6).toString());
		assertEquals("1 minecraft:iron_boots", loaded.getItem(7).toString());
		// After two more save-load cycles the unreadable record must still be there, stored as the
		// Data of exactly one entry.
		ListTag kept = load(loaded.saveWithId()).saveWithId().getListOrEmpty("LootableBodiesUnresolved");
		assertEquals(1, kept.size());
		assertEquals(saved("not_an_item", 2, 1), kept.getCompoundOrEmpty(0).getCompoundOrEmpty("Data"));
	}

	@Test
	void unresolvedRecordsConvertIntoTheirSlotsOrStay() {
		// Old-format item records with Count and Damage, tagged with a DataVersion of 1343; the
		// sword comes from Equipment and holds Slot 4, the two cobblestone records come from Aux.
		CompoundTag sword = new CompoundTag();
		sword.putString("id", "minecraft:iron_sword");
		sword.putByte("Count", (byte) 1);
		sword.putShort("Damage", (short) 5);
		sword.putByte("Slot", (byte) 4);
		CompoundTag cobblestone = new CompoundTag();
		cobblestone.putString("id", "minecraft:cobblestone");
		cobblestone.putByte("Count", (byte) 30);
		cobblestone.putShort("Damage", (short) 0);
		// Same record with a count of zero, which must fail to convert.
		CompoundTag broken = cobblestone.copy();
		broken.putByte("Count", (byte) 0);
		CompoundTag versions = new CompoundTag();
		versions.putInt("DataVersion", 1343);
		ListTag records = new ListTag();
		for (CompoundTag data : new CompoundTag[] {sword, cobblestone, broken}) {
			CompoundTag record = new CompoundTag();
			record.putString("Source", data == sword ? "Equipment" : "Aux");
			record.put("Data", data);
			record.put("SourceVersions", versions);
			records.add(record);
		}
		CompoundTag saved = new CompoundTag();
		saved.putString("id", "lootablebodies:corpse");
		saved.putString("OwnerName", "Elder");
		saved.putIntArray("UUID", new int[] {1, 2, 3, 4});
		// The payload is copied before the unresolved list is added, so only the copy nested under
		// LootableBodiesUpgradePayload carries the records.
		CompoundTag payload = saved.copy();
		payload.put("LootableBodiesUnresolved", records);
		saved.put("LootableBodiesUpgradePayload", payload);
		saved.putString("LootableBodiesInventorySource", "pending");

		EntityLootableBody loaded = load(saved);
		// The sword keeps its slot and its damage of 5, and the cobblestone fills storage slot 6.
		assertEquals("1 minecraft:iron_sword", loaded.getItem(4).toString());
		assertEquals(5, loaded.getItem(4).getDamageValue());
		assertEquals("30 minecraft:cobblestone", loaded.getItem(6).toString());
		// The owner id must not be taken from the entity's own UUID array.
		assertEquals(new UUID(0, 0), loaded.getOwner().id());

		CompoundTag again = loaded.saveWithId();
		ListTag kept = again.getListOrEmpty("LootableBodiesUnresolved");
		assertEquals(1, kept.size());
		assertEquals(broken, kept.getCompoundOrEmpty(0).getCompoundOrEmpty("Data"));
		// Only the zero-count record remains unresolved, and the payload and the pending source
		// marker are gone from the saved tag.
		assertFalse(again.contains("LootableBodiesUpgradePayload") || again.contains("LootableBodiesInventorySource"));
	}
}
