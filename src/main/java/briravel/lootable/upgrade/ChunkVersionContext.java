/*
 * Locates, through reflection, the single instance DataFixer field on an object and replaces its
 * value with a NativeSafeFixer wrapping the existing fixer. The install methods do this for the
 * client, its save format, the server and the server's PlayerDataStorage. installWorld only checks
 * that the chunk map is a SimpleRegionStorage carrying the RegionAttached marker. Any ambiguity or
 * failed access throws IllegalStateException so loading stops.
 */
package briravel.lootable.upgrade;

import com.mojang.datafixers.DataFixer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.storage.PlayerDataStorage;

public final class ChunkVersionContext
{
	private ChunkVersionContext()
	{
	}

	public static void installClient(Object client, Object saveFormat)
	{
		installFixer(client, null);
		installFixer(saveFormat, null);
	}

	public static void installServer(MinecraftServer server)
	{
		installFixer(server, null);
		installFixer(related(server, PlayerDataStorage.class), null);
	}

	public static void installWorld(ServerLevel world)
	{
		Object loader = world.getChunkSource().chunkMap;
		if (!(loader instanceof SimpleRegionStorage) ||
				!(loader instanceof UpgradePreservation.RegionAttached))
			throw new IllegalStateException("Unsupported chunk reader; refusing unprotected world loading");
	}

	/**
	 * Returns the value of the only non-static field, searched up the whole class chain, whose
	 * type is exactly expected; subtypes do not count, and zero or several matches throw.
	 */
	private static Object related(Object owner, Class<?> expected)
	{
		List<Field> matches = new ArrayList<>();
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
			for (Field field : type.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers()) &&
						field.getType() == expected)
					matches.add(field);
		if (matches.size() != 1)
			throw new IllegalStateException("Cannot identify a unique native save reader");
		try
		{
			Field field = matches.get(0);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException failure)
		{
			throw new IllegalStateException("Cannot access native save reader", failure);
		}
	}

	static void installFixer(Object owner, UnaryOperator<CompoundTag> structures)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers()) &&
						field.getType() == DataFixer.class) fields.add(field);
		}
		if (fields.size() != 1)
			throw new IllegalStateException("Cannot identify a unique native data fixer before world loading");
		try
		{
			Field field = fields.get(0);
			field.setAccessible(true);
			DataFixer existing = (DataFixer) field.get(owner);
			if (existing == null) throw new IllegalStateException("Missing native data fixer");
			// An already-wrapped fixer with no structures operator is left alone, so repeated
			// installs do not nest wrappers.
			if (existing instanceof NativeSafeFixer && structures == null) return;
			// When re-wrapping, the inner delegate is taken out first, so a new structures
			// operator replaces the old one instead of stacking on it.
			DataFixer delegate = existing instanceof NativeSafeFixer safe ? safe.delegate : existing;
			DataFixer replacement = new NativeSafeFixer(delegate, structures);
			field.set(owner, replacement);
			// Reading the field back confirms the owner now holds this exact replacement.
			if (field.get(owner) != replacement)
				throw new IllegalStateException("Native preservation boundary was not installed");
		}
		catch (ReflectiveOperationException failure)
		{
			throw new IllegalStateException("Cannot install native preservation before world loading", failure);
		}
	}
}
