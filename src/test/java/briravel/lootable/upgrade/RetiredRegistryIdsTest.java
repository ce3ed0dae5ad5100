/*
 * Writes a level.dat holding only a data version and an FML registry snapshot, with one old id in
 * each of eight registries, then runs the server start in a child JVM and reads its log. Each
 * retired id is expected to be logged as remapped to its new name or ignored, and an id that still
 * exists is expected to go unmentioned. A rename whose target is missing from the game has to stop
 * the start with exit status 1.
 */
package briravel.lootable.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world whose saved registry snapshot names retired vanilla ids, opened by the server start. */
class RetiredRegistryIdsTest
{
	@TempDir
	Path dir;

	private Path world() throws Exception
	{
		String[][] snapshot = {{"minecraft:items", "minecraft:rose_red"}, {"minecraft:blocks", "minecraft:grass_path"},
				{"minecraft:entities", "minecraft:zombie_pigman"}, {"minecraft:soundevents", "minecraft:entity.zombie_pigman.hurt"},
				{"minecraft:enchantments", "minecraft:sweeping"}, {"minecraft:memory_module_type", "minecraft:opened_doors"},
				{"minecraft:point_of_interest_type", "minecraft:nitwit"}, {"minecraft:villagerprofessions", "minecraft:farmer"}};
		CompoundTag registries = new CompoundTag();
		for (String[] entry : snapshot)
			registries.put(entry[0], OldWorlds.compound("ids", OldWorlds.list(OldWorlds.compound("K", entry[1], "V", 1))));
		Path world = dir.resolve("world");
		OldWorlds.write(world.resolve("level.dat"), OldWorlds.compound("Data", OldWorlds.compound("DataVersion", 4903),
				"FML", OldWorlds.compound("Registries", registries, "ModList", new ListTag())));
		return world;
	}

	@Test
	void retiredIdsAreRemappedIgnoredOrFound() throws Exception
	{
		StringBuilder log = new StringBuilder();
		assertEquals(0, OldWorlds.runServer(world(), log), log::toString);
		for (String line : new String[] {"minecraft:rose_red: remapped to minecraft:red_dye",
				"minecraft:grass_path: remapped to minecraft:dirt_path",
				"minecraft:zombie_pigman: remapped to minecraft:zombified_piglin",
				"minecraft:entity.zombie_pigman.hurt: remapped to minecraft:entity.zombified_piglin.hurt",
				"minecraft:sweeping: ignored", "minecraft:opened_doors: remapped to minecraft:doors_to_close",
				"minecraft:nitwit: ignored"})
			assertTrue(log.toString().contains(line), line);
		// minecraft:farmer still exists, so it is found and produces no log line at all.
		assertFalse(log.toString().contains("minecraft:farmer"), log::toString);
	}

	@Test
	void renameWithoutItsTargetStopsTheLoad() throws Exception
	{
		StringBuilder log = new StringBuilder();
		// Options go before the main class, so this becomes a system property of the child JVM
		// that leaves red_dye out of the game's content; rose_red's rename then has no target.
		assertEquals(1, OldWorlds.runServer(world(), log, "-Dminecraft.content.without=minecraft:red_dye"), log::toString);
		assertTrue(log.toString().contains("stopped an unsafe vanilla registry conversion"), log::toString);
	}
}
