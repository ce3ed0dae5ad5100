package briravel.lootable.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * Builds worlds by hand as a 1.12.2 Forge server left them, runs the dedicated server start on
 * them in a child JVM, and reads back what it wrote.
 */
final class OldWorlds
{
	static final UUID CORPSE = UUID.fromString("5f3c2a10-8e4b-4c1d-9a7e-2b6d0c4f1e93");

	private OldWorlds()
	{
	}

	static CompoundTag compound(Object... entries)
	{
		CompoundTag tag = new CompoundTag();
		for (int i = 0; i < entries.length; i += 2)
		{
			Object value = entries[i + 1];
			String key = (String) entries[i];
			if (value instanceof Tag nested) tag.put(key, nested);
			else if (value instanceof String text) tag.putString(key, text);
			else if (value instanceof Integer number) tag.putInt(key, number);
			else if (value instanceof Short number) tag.putShort(key, number);
			else if (value instanceof Byte number) tag.putByte(key, number);
			else if (value instanceof Long number) tag.putLong(key, number);
		}
		return tag;
	}

	static ListTag list(Tag... values)
	{
		ListTag list = new ListTag();
		for (Tag value : values) list.add(value);
		return list;
	}

	static CompoundTag item(String id, int count, int damage)
	{
		return compound("id", "minecraft:" + id, "Count", (byte) count, "Damage", (short) damage);
	}

	/** Protection II, under the 1.12 key and numeric id. */
	static CompoundTag enchanted(CompoundTag item)
	{
		item.put("tag", compound("ench", list(compound("id", (short) 0, "lvl", (short) 2))));
		return item;
	}

	/** A corpse as 1.12.2 saved it: split UUID, armour and hand lists, storage in Aux (one stack that cannot convert). */
	static CompoundTag corpse()
	{
		return compound("id", "lootablebodies:corpse",
				"UUIDMost", CORPSE.getMostSignificantBits(), "UUIDLeast", CORPSE.getLeastSignificantBits(),
				"Pos", list(DoubleTag.valueOf(8.5), DoubleTag.valueOf(64), DoubleTag.valueOf(8.5)),
				"ArmorItems", list(new CompoundTag(), enchanted(item("iron_leggings", 1, 0)), new CompoundTag(), item("iron_helmet", 1, 0)),
				"HandItems", list(item("iron_sword", 1, 5), new CompoundTag()),
				"Aux", list(compound("Slot", (byte) 0, "id", "minecraft:cobblestone", "Count", (byte) 30, "Damage", (short) 0),
						compound("Slot", (byte) 1, "id", "minecraft:cobblestone", "Count", (byte) 0)));
	}

	static CompoundTag capabilities()
	{
		return compound("forge:example", compound("Charge", 7));
	}

	/** A dropped spawn egg holding a corpse of its own. */
	static CompoundTag droppedEgg()
	{
		CompoundTag corpse = compound("id", "lootablebodies:corpse", "UUIDMost", 7L, "UUIDLeast", 11L);
		CompoundTag egg = item("spawn_egg", 1, 0);
		egg.put("tag", compound("EntityTag", corpse));
		return compound("id", "minecraft:item", "Pos", list(DoubleTag.valueOf(4.5), DoubleTag.valueOf(64), DoubleTag.valueOf(4.5)),
				"Item", egg);
	}

	/** level.dat at 1343 with an FML mod list and a lootablebodies entry, one chunk holding the corpse and an egg, DIM-1/region, data/capabilities.dat. */
	static Path oldWorld(Path world, CompoundTag corpse) throws IOException
	{
		Files.createDirectories(world.resolve("DIM-1/region"));
		write(world.resolve("level.dat"), compound(
				"Data", compound("DataVersion", 1343, "LevelName", "Old World",
						"Version", compound("Id", 1343, "Name", "1.12.2", "Snapshot", (byte) 0)),
				"FML", compound("ModList", list(compound("ModId", "minecraft", "ModVersion", "1.12.2"),
						compound("ModId", "lootablebodies", "ModVersion", "2.4.0"))),
				"lootablebodies", compound("Corpses", 1)));
		write(world.resolve("data/capabilities.dat"), compound("DataVersion", 1343, "data", capabilities()));
		SimpleRegionStorage region = new SimpleRegionStorage(world.resolve("region"), null, DataFixTypes.CHUNK, null, null);
		region.write(0, 0, compound("DataVersion", 1343, "Level", compound("xPos", 0, "zPos", 0,
				"hasLegacyStructureData", (byte) 1, "Sections", new ListTag(), "TileEntities", new ListTag(),
				"Entities", list(corpse, droppedEgg()))));
		region.close();
		return world;
	}

	static CompoundTag chunk(Path region, int x, int z) throws IOException
	{
		return new SimpleRegionStorage(region, null, DataFixTypes.CHUNK, null, null).read(x, z);
	}

	static CompoundTag read(Path file) throws IOException
	{
		return NbtIo.readCompressed(file, NbtAccounter.create(1 << 24));
	}

	static void write(Path file, CompoundTag tag) throws IOException
	{
		Files.createDirectories(file.getParent());
		NbtIo.writeCompressed(tag, file);
	}

	/** SHA-256 of every file below the folder, by relative path. */
	static Map<String, String> files(Path folder) throws Exception
	{
		Map<String, String> digests = new HashMap<>();
		try (Stream<Path> paths = Files.walk(folder))
		{
			for (Path file : paths.filter(Files::isRegularFile).toList())
				digests.put(folder.relativize(file).toString(), HexFormat.of().formatHex(
						MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))));
		}
		return digests;
	}

	/** The README start (net.minecraft.server.Main with the mixin agent) on the world; returns its exit status. */
	static int runServer(Path world, StringBuilder output, String... options) throws Exception
	{
		List<String> arguments = new ArrayList<>(List.of(options));
		arguments.addAll(List.of("net.minecraft.server.Main", world.toString()));
		return run("SERVER", output, arguments);
	}

	/** A class of the test class path run with the mixin agent on the given side; returns its exit status. */
	static int run(String side, StringBuilder output, List<String> arguments) throws Exception
	{
		String agent = System.getProperty("lootablebodies.agent", "target/lootablebodies-1.0.0-host-agent.jar");
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + Path.of(agent).toAbsolutePath(), "-Dlootablebodies.side=" + side,
				"-Dlootablebodies.configdir=" + System.getProperty("lootablebodies.configdir", "target/test-config"),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(arguments);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output.append(new String(process.getInputStream().readAllBytes()));
		if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
		return process.exitValue();
	}
}
