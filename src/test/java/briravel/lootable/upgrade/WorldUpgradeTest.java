/*
 * Builds 1.12.2-style worlds with OldWorlds, starts the dedicated server on them in a child JVM
 * and inspects the files left behind. The upgrade test follows one corpse, its stacks, a dropped
 * spawn egg, the Forge capabilities file and the root of level.dat through the conversion, then
 * starts the server again. Each refusal test breaks one thing in the old world and expects exit
 * status 1, a logged reason and every file that existed before to be unchanged.
 */
package briravel.lootable.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server start upgrading a 1.12.2 world, and the worlds it must refuse. */
class WorldUpgradeTest
{
	@TempDir
	Path dir;

	@Test
	void upgradesOldWorldKeepingCorpse() throws Exception
	{
		Path world = OldWorlds.oldWorld(dir.resolve("world"), OldWorlds.corpse());
		StringBuilder log = new StringBuilder();
		assertEquals(0, OldWorlds.runServer(world, log), log::toString);

		Path journal = world.resolve("data/lootablebodies-upgrade");
		// A successful upgrade leaves a journal: an index file and at least one .nbt snapshot.
		assertTrue(Files.isRegularFile(journal.resolve("index.nbt")), log::toString);
		try (var snapshots = Files.list(journal.resolve("snapshots")))
		{
			assertTrue(snapshots.anyMatch(file -> file.toString().endsWith(".nbt")));
		}

		Path overworld = world.resolve("dimensions/minecraft/overworld");
		CompoundTag capabilities = OldWorlds.read(overworld.resolve("data/forge/capabilities.dat"));
		// data/capabilities.dat has moved into the overworld's data/forge folder, with the old
		// payload now under data inside data, unchanged.
		assertEquals(OldWorlds.capabilities(), capabilities.getCompoundOrEmpty("data").getCompoundOrEmpty("data"));

		CompoundTag level = OldWorlds.read(world.resolve("level.dat"));
		// The mod's own root compound in level.dat survives the upgrade.
		assertEquals(OldWorlds.compound("Corpses", 1), level.get("lootablebodies"));
		// level.dat as the file fix left it (now level.dat_old) kept its root fields too.
		assertEquals(level.get("lootablebodies"), OldWorlds.read(world.resolve("level.dat_old")).get("lootablebodies"));

		CompoundTag chunk = OldWorlds.chunk(overworld.resolve("region"), 0, 0);
		CompoundTag payload = TerrainChunkData.payload(chunk);
		CompoundTag corpse = payload.getListOrEmpty(TerrainChunkData.entityKey(chunk)).getCompoundOrEmpty(0);
		assertEquals("lootablebodies:corpse", corpse.getStringOr("id", ""));
		assertEquals(15, corpse.getIntOr(UpgradePreservation.VERSION, 0));
		// The split UUID becomes four ints, high to low: UUIDMost 0x5f3c2a108e4b4c1d gives the
		// first two and UUIDLeast 0x9a7e2b6d0c4f1e93 the last two.
		assertArrayEquals(new int[] {0x5f3c2a10, 0x8e4b4c1d, 0x9a7e2b6d, 0x0c4f1e93},
				corpse.getIntArray("UUID").orElseThrow());
		assertFalse(corpse.contains("UUIDMost"));
		// Loaded as an entity and saved again: the converted stacks are back in their slots, the other record stays.
		CompoundTag sword = corpse.getListOrEmpty("Equipment").getCompoundOrEmpty(2);
		assertEquals(4, sword.getByteOr("Slot", (byte) -1), corpse::toString);
		assertEquals(5, sword.getCompoundOrEmpty("components").getIntOr("minecraft:damage", 0));
		// The Aux stack in slot 0, 30 cobblestone, is the first entry of Items.
		assertEquals(30, corpse.getListOrEmpty("Items").getCompoundOrEmpty(0).getIntOr("count", 0));
		CompoundTag leggings = corpse.getListOrEmpty("Equipment").getCompoundOrEmpty(1);
		assertEquals(2, leggings.getByteOr("Slot", (byte) -1), corpse::toString);
		// The numeric enchantment id 0 from the ench list has become minecraft:protection.
		assertEquals("minecraft:protection", leggings.getCompoundOrEmpty("components").getCompoundOrEmpty("minecraft:custom_data")
				.getListOrEmpty("Enchantments").getCompoundOrEmpty(0).getStringOr("id", ""));
		CompoundTag unresolved = corpse.getListOrEmpty("LootableBodiesUnresolved").getCompoundOrEmpty(0);
		// The Aux stack with Count 0 could not be converted, so its record is kept in
		// LootableBodiesUnresolved with the count as it was.
		assertEquals(0, unresolved.getCompoundOrEmpty("Data").getIntOr("Count", -1), corpse::toString);
		// The dropped spawn egg is the mod's corpse spawn egg, still holding its corpse.
		CompoundTag egg = payload.getListOrEmpty(TerrainChunkData.entityKey(chunk)).getCompoundOrEmpty(1).getCompoundOrEmpty("Item");
		assertEquals("lootablebodies:corpse_spawn_egg", egg.getStringOr("id", ""), payload::toString);
		assertEquals("lootablebodies:corpse", egg.getCompoundOrEmpty("components").getCompoundOrEmpty("minecraft:entity_data")
				.getStringOr("id", ""), egg::toString);

		// A temporary file left by an interrupted write is not taken for a snapshot on the next start.
		Files.writeString(journal.resolve("snapshots/.pending-1.nbt"), "partial");
		assertEquals(0, OldWorlds.runServer(world, log), log::toString);
	}

	@Test
	void refusesCorpseWithMalformedUuid() throws Exception
	{
		CompoundTag corpse = OldWorlds.corpse();
		// Only UUIDLeast is removed, leaving UUIDMost without its other half.
		corpse.remove("UUIDLeast");
		assertRefused(OldWorlds.oldWorld(dir.resolve("world"), corpse), "Malformed legacy corpse UUID");
	}

	@Test
	void refusesWorldWithOldAndNewLayouts() throws Exception
	{
		Path world = OldWorlds.oldWorld(dir.resolve("world"), OldWorlds.corpse());
		// A new-layout region folder beside the old layout is enough for a refusal.
		Files.createDirectories(world.resolve("dimensions/minecraft/overworld/region"));
		assertRefused(world, "Both old and new world paths exist");
	}

	@Test
	void refusesWorldWithDataFolderInBothLayouts() throws Exception
	{
		Path world = OldWorlds.oldWorld(dir.resolve("world"), OldWorlds.corpse());
		Files.createDirectories(world.resolve("dimensions/minecraft/overworld/data"));
		assertRefused(world, "Both old and new world paths exist");
	}

	/** Exit status 1, the refusal and its reason logged, and every original file as it was. */
	private static void assertRefused(Path world, String reason) throws Exception
	{
		Map<String, String> before = OldWorlds.files(world);
		StringBuilder log = new StringBuilder();
		assertEquals(1, OldWorlds.runServer(world, log), log::toString);
		assertTrue(log.toString().contains("could not preserve this world's corpses"), log::toString);
		assertTrue(log.toString().contains(reason), log::toString);
		Map<String, String> after = OldWorlds.files(world);
		// Only files present before the run are checked, each by its SHA-256; a file the run
		// removed gives a null digest and fails, while files the run adds are not compared.
		before.forEach((file, digest) -> assertEquals(digest, after.get(file), file));
	}
}
