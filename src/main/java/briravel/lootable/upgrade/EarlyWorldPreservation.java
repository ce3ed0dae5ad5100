/*
 * Keeps a world's corpse data intact around loading, file-layout relocation and saving. install
 * confirms once that the marker interfaces are attached and that the shared data fixer is a
 * NativeSafeFixer. Before a read, the lootablebodies tag from the level header is copied into a
 * per-save map, and beforeWrite puts it back into the root being saved. Around a layout-changing
 * file fix, a journal from UpgradePreservation.prepareEarly is held and passed to
 * prepareAfterLayoutMove afterwards.
 */
package briravel.lootable.upgrade;

import com.mojang.serialization.Dynamic;

import briravel.lootable.ModLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.filefix.AbortedFileFixException;
import net.minecraft.util.filefix.FileFixerUpper;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public final class EarlyWorldPreservation
{
	/**
	 * Set only by install after every check passes; prepareRead refuses to run until then.
	 */
	private static volatile boolean installed;

	private static final Map<LevelStorageAccess, Tag> metadata =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Journals held between beforeFileFix and afterFileFix for saves whose layout is being moved.
	 */
	private static final Map<LevelStorageAccess, UpgradeJournal> relocating =
			Collections.synchronizedMap(new WeakHashMap<>());

	private EarlyWorldPreservation()
	{
	}

	public static synchronized void install()
	{
		if(installed) return;
		verifyAttachment(LevelStorageAccess.class);
		if(!UpgradePreservation.RegionAttached.class.isAssignableFrom(
				SimpleRegionStorage.class))
			throw new IllegalStateException("Native region preservation could not be attached. World loading has been stopped.");
		if(!LayoutAttached.class.isAssignableFrom(
				FileFixerUpper.class))
			throw new IllegalStateException("Native file relocation preservation could not be attached.");
		if(!(DataFixers.getDataFixer() instanceof
				NativeSafeFixer))
			throw new IllegalStateException("Native data fixer preservation could not be attached. World loading has been stopped.");
		installed = true;
	}

	private static void verifyAttachment(Class<?> reader)
	{
		// The equality test accepts only LevelStorageAccess itself, and only when it implements
		// Attached.
		boolean attached = reader == LevelStorageAccess.class &&
				Attached.class.isAssignableFrom(reader);
		if(!attached)
			throw new IllegalStateException("Native save preservation could not be attached. World loading has been stopped before reading or rewriting a world.");
	}

	public static void beforeRead(LevelStorageAccess save, boolean fallback)
	{
		prepareRead(save, fallback);
	}

	private static UpgradeJournal prepareRead(LevelStorageAccess save,
			boolean fallback)
	{
		try
		{
			if(!installed)
				throw new IllegalStateException("Early preservation was not installed before world loading");
			Path world = save.getLevelPath(LevelResource.ROOT);
			Path header = world.resolve(fallback ? "level.dat_old" : "level.dat");
			// With no header file there is no corpse metadata to keep, so any stale entry is
			// dropped and no journal is returned.
			if(!Files.isRegularFile(header))
			{
				metadata.remove(save);
				return null;
			}
			CompoundTag root;
			try(InputStream file = Files.newInputStream(header);
					DataInputStream input = new DataInputStream(new GZIPInputStream(file)))
			{
				// The accounter caps the read at 64 MiB, that is 64 × 1024 × 1024 bytes, of NBT.
				root = NbtIo.read(input, NbtAccounter.create(64L * 1024L * 1024L));
			}
			Tag original = root.get("lootablebodies");
			// A copy is stored so later changes to the loaded root cannot alter what beforeWrite
			// restores.
			if(original != null) metadata.put(save, original.copy());
			else metadata.remove(save);
			return UpgradePreservation.prepareEarly(world, header);
		}
		catch(IOException | RuntimeException unsafe)
		{
			// Any I/O or runtime failure is rethrown as an Error, which passes through handlers
			// that catch only Exception.
			throw new UnsafeWorldUpgrade(unsafe);
		}
	}

	public static void beforeFileFix(LevelStorageAccess save, boolean changesLayout)
			throws AbortedFileFixException
	{
		try
		{
			Path world = save.getLevelPath(LevelResource.ROOT);
			if(changesLayout) verifyLayoutCanMove(world);
			UpgradeJournal preserved = prepareRead(save, false);
			// A journal is kept only when the layout changes and the header existed; otherwise
			// afterFileFix does nothing.
			if(changesLayout && preserved != null) relocating.put(save, preserved);
		}
		catch(IOException unsafe)
		{
			// Both failure kinds are wrapped the same way so handleDedicatedFileRefusal can
			// recognise the chain from AbortedFileFixException to UnsafeFileLayout to
			// UnsafeWorldUpgrade.
			throw new AbortedFileFixException(new UnsafeFileLayout(
					new UnsafeWorldUpgrade(unsafe)));
		}
		catch(UnsafeWorldUpgrade unsafe)
		{
			throw new AbortedFileFixException(new UnsafeFileLayout(unsafe));
		}
	}

	private static void verifyLayoutCanMove(Path world) throws IOException
	{
		// A leftover filefix entry, even a symbolic link, counts as an unfinished earlier upgrade.
		if(Files.exists(world.resolve("filefix"), LinkOption.NOFOLLOW_LINKS))
			throw new IOException("An earlier native file upgrade is incomplete");
		for(String dimension : new String[] {"overworld", "the_nether", "the_end"})
		{
			// The overworld keeps its stores in the world root, the nether in DIM-1 and the end in
			// DIM1; e.g. DIM-1/region must not exist alongside
			// dimensions/minecraft/the_nether/region.
			Path old = switch(dimension)
			{
				case "the_nether" -> world.resolve("DIM-1");
				case "the_end" -> world.resolve("DIM1");
				default -> world;
			};
			Path moved = world.resolve("dimensions/minecraft").resolve(dimension);
			for(String store : new String[] {"region", "entities", "poi", "data"})
				requireMoveDestinationFree(old.resolve(store), moved.resolve(store));
			Path oldCapabilities = old.resolve("data/capabilities.dat");
			Path newCapabilities = moved.resolve("data/capabilities.dat");
			// capabilities.dat may land in data/ or data/forge/ in the new layout, so both
			// destinations must be free.
			requireMoveDestinationFree(oldCapabilities, newCapabilities);
			requireMoveDestinationFree(oldCapabilities,
					moved.resolve("data/forge/capabilities.dat"));
		}
	}

	private static void requireMoveDestinationFree(Path from, Path to)
			throws IOException
	{
		// Only a pair where both paths exist is a conflict; a missing source or a free destination
		// passes.
		if(Files.exists(from, LinkOption.NOFOLLOW_LINKS) &&
				Files.exists(to, LinkOption.NOFOLLOW_LINKS))
			throw new IOException("Both old and new world paths exist: " +
					from + " and " + to);
	}

	public static void afterFileFix(LevelStorageAccess save)
			throws AbortedFileFixException
	{
		UpgradeJournal preserved = relocating.remove(save);
		if(preserved == null) return;
		Path world = save.getLevelPath(LevelResource.ROOT);
		try
		{
			UpgradePreservation.prepareAfterLayoutMove(world,
					world.resolve("level.dat"), preserved);
		}
		catch(IOException | RuntimeException unsafe)
		{
			throw new AbortedFileFixException(new UnsafeFileLayout(
					new UnsafeWorldUpgrade(unsafe)));
		}
	}

	public static void beforeWrite(LevelStorageAccess save, CompoundTag root)
	{
		Tag original = metadata.get(save);
		if(original != null) root.put("lootablebodies", original.copy());
	}

	private static final class UnsafeWorldUpgrade extends Error
	{
		private static final long serialVersionUID = 1L;

		UnsafeWorldUpgrade(Throwable cause)
		{
			super("Lootable Bodies could not preserve this world's corpses. World loading has been stopped; keep the original world and recovery journal.", cause);
		}
	}

	public interface LayoutAttached
	{
	}

	public interface Attached
	{
	}

	private static final class UnsafeFileLayout extends IOException
	{
		private static final long serialVersionUID = 1L;

		UnsafeFileLayout(UnsafeWorldUpgrade cause)
		{
			super(cause.getMessage(), cause);
		}
	}

	@FunctionalInterface
	public interface WorldReader
	{
		Dynamic<?> read() throws IOException;
	}

	public static void handleDedicatedFileRefusal(LevelStorageAccess save,
			AbortedFileFixException failure)
	{
		if(failure.getCause() instanceof UnsafeFileLayout rejected &&
				rejected.getCause() instanceof UnsafeWorldUpgrade unsafe)
			stopDedicated(save, unsafe);
	}

	public static Dynamic<?> readDedicatedWorld(LevelStorageAccess save,
			WorldReader reader) throws IOException
	{
		try
		{
			return reader.read();
		}
		catch(UnsafeWorldUpgrade unsafe)
		{
			stopDedicated(save, unsafe);
			throw unsafe;
		}
	}

	private static void stopDedicated(LevelStorageAccess save,
			UnsafeWorldUpgrade unsafe)
	{
		// Clears this save's state and closes preservation and the save before exiting; a close
		// failure is attached to the error so it appears in the log.
		metadata.remove(save);
		relocating.remove(save);
		UpgradePreservation.close();
		try
		{
			save.close();
		}
		catch(IOException closeFailure)
		{
			unsafe.addSuppressed(closeFailure);
		}
		ModLog.log(Level.ERROR, unsafe, unsafe.getMessage());
		// Logging is shut down after the error is written so it is flushed before System.exit(1).
		LogManager.shutdown();
		System.exit(1);
	}
}
