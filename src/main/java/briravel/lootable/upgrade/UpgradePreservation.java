package briravel.lootable.upgrade;

import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.storage.ValueOutput;

public final class UpgradePreservation {
	public static final int DATA_VERSION = 15;

	/** Newest Minecraft save data version handled here. */
	public static final int MINECRAFT_VERSION = 4903;
	public static final String VERSION = "LootableBodiesDataVersion";
	public static final String SOURCES = "LootableBodiesSourceVersions";
	public static final String ITEMS_PENDING = "LootableBodiesInventorySource";
	private static final String PAYLOAD = "LootableBodiesUpgradePayload";

	private static UpgradeJournal journal;
	static UpgradeJournal journal() {
		return journal;
	}
	private static Path earlyWorld;
	private static DataFixer nativeWrapper;

	private UpgradePreservation() {
	}

	/** Registers item schemas against the native-safe wrapper of the fixer. */
	public static synchronized void register(DataFixer fixer) {
		ItemMigration.register(wrapper(fixer));
	}

	/** Scans the world and activates its journal with the native fixer. */
	public static synchronized UpgradeJournal prepare(Path world) throws IOException {
		return activate(UpgradeJournal.scan(world), null, DataFixers.getDataFixer());
	}

	/** Early variant using the native fixer. */
	static synchronized UpgradeJournal prepareEarly(Path world, Path header) throws IOException {
		return prepareEarly(world, header, DataFixers.getDataFixer());
	}

	/** Early variant with the fixer responsible for the opened world. */
	static synchronized UpgradeJournal prepareEarly(
			Path world, Path header, DataFixer fixer) throws IOException {
		return activate(UpgradeJournal.scan(world, header), world.toRealPath(), fixer);
	}

	/** Rescans a world after its layout move has completed. */
	static synchronized UpgradeJournal prepareAfterLayoutMove(
			Path world, Path header, UpgradeJournal before) throws IOException {
		return activate(
				UpgradeJournal.scanAfterLayoutMove(world, header, before),
				world.toRealPath(), DataFixers.getDataFixer());
	}

	private static UpgradeJournal activate(UpgradeJournal complete,
			Path openedWorld, DataFixer fixer) throws IOException {
		// Validation runs before the fields are assigned, so a failed scan leaves the previous
		// journal and early world active.
		validateEntityChunks(complete, fixer);
		journal = complete;
		earlyWorld = openedWorld;
		return complete;
	}

	/** Reuses the early journal for the same world, otherwise scans it anew. */
	public static synchronized UpgradeJournal prepareForStart(
			Path world, DataFixer fixer) throws IOException {
		// The early journal is reused only for the same real path, and earlyWorld is cleared so a
		// later start scans anew. It is still revalidated with the start fixer.
		if (journal != null && world.toRealPath().equals(earlyWorld)) {
			validateEntityChunks(journal, fixer);
			earlyWorld = null;
			return journal;
		}
		return activate(UpgradeJournal.scan(world), null, fixer);
	}

	private static void validateEntityChunks(
			UpgradeJournal complete, DataFixer delegate) throws IOException {
		int depth = 0;
		// Unwraps nested wrappers down to the base fixer; more than 32 levels is treated as a
		// cycle and fails instead of looping.
		while (delegate instanceof NativeSafeFixer nested) {
			if (++depth > 32)
				throw new IOException(
						"Recursive native converter during entity preflight");
			delegate = nested.delegate;
		}
		// Each preflight gets a fresh wrapper carrying the journal, built on the innermost fixer
		// so wrappers are never stacked.
		complete.validateEntityChunks(new NativeSafeFixer(delegate, null, complete));
	}

	/** Clears the active journal and early world. */
	public static synchronized void close() {
		journal = null;
		earlyWorld = null;
	}

	/** Returns a cached native-safe wrapper around the given fixer. */
	public static synchronized DataFixer wrapper(DataFixer delegate) {
		if (delegate instanceof NativeSafeFixer)
			return delegate;
		// One wrapper is cached; a different delegate instance replaces it, so callers alternating
		// fixers get a new wrapper each time.
		if (!(nativeWrapper instanceof NativeSafeFixer existing)
				|| existing.delegate != delegate) {
			nativeWrapper = new NativeSafeFixer(delegate, null);
		}
		return nativeWrapper;
	}

	/** Run Minecraft's native migrators on a copy with an isolated context. */
	public static CompoundTag upgradeRegion(DataFixer fixer, DataFixTypes kind,
			CompoundTag input, int fallback, CompoundTag context,
			UnaryOperator<CompoundTag> structures) {
		return upgradeRegion(fixer, kind, input, fallback, context,
				MINECRAFT_VERSION, structures);
	}

	/** Upgrades a region entry up to the given target data version. */
	public static CompoundTag upgradeRegion(DataFixer fixer, DataFixTypes kind,
			CompoundTag input, int fallback, CompoundTag context, int target,
			UnaryOperator<CompoundTag> structures) {
		// Work on a copy so the caller's tag is left untouched.
		CompoundTag copy = input.copy();
		SimpleRegionStorage.injectDatafixingContext(copy, context);
		DataFixer delegate = fixer instanceof NativeSafeFixer nativeFixer
				? nativeFixer.delegate : fixer;
		// Only terrain updates carry the structure callback.
		boolean terrain = kind == DataFixTypes.CHUNK;
		// The fallback version applies only when the copy has no DataVersion stamp.
		CompoundTag converted = NativeNbt.update(
				new NativeSafeFixer(delegate, terrain ? structures : null),
				terrain ? References.CHUNK : References.ENTITY_CHUNK, copy,
				NbtUtils.getDataVersion(copy, fallback), target);
		// Drops the datafixing context injected above so it does not stay in the returned chunk.
		converted.remove("__context");
		return converted;
	}

	/**
	 * Nests the data compound one level deeper for saves stamped from 512 up to
	 * (excluding) 4671, or for an unstamped tag holding only an empty data.
	 */
	public static CompoundTag upgradeLevelCapabilities(CompoundTag input) {
		if (!NativeNbt.hasType(input, "data", Tag.TAG_COMPOUND))
			return input;
		if (input.contains("DataVersion")) {
			if (!NativeNbt.hasType(input, "DataVersion", Tag.TAG_INT))
				return input;
			int source = input.getIntOr("DataVersion", -1);
			// Example: {DataVersion:600, data:{a:1}} becomes {DataVersion:600, data:{data:{a:1}}};
			// a stamp of 4671 or more is returned unchanged.
			if (source < 512 || source >= 4671)
				return input;
		} else if (!input.keySet().equals(Set.of("data"))
				|| !input.getCompoundOrEmpty("data").isEmpty()) {
			return input;
		}
		// The input is copied first, so the caller's tag is never changed.
		CompoundTag result = input.copy();
		CompoundTag wrapper = new CompoundTag();
		wrapper.put("data", result.getCompoundOrEmpty("data"));
		result.put("data", wrapper);
		return result;
	}

	public static CompoundTag chunkContext(CompoundTag chunk) {
		return chunk;
	}

	public static void clearChunkContext(CompoundTag chunk) {
		chunk.remove("LootableBodiesChunkContext");
	}

	public static CompoundTag restore(CompoundTag input) {
		if (NativeNbt.hasType(input, PAYLOAD, Tag.TAG_COMPOUND))
			return input.getCompoundOrEmpty(PAYLOAD).copy();
		return input;
	}

	public static void clearTransient(ValueOutput output) {
		output.discard(PAYLOAD);
		output.discard(ITEMS_PENDING);
	}

	/**
	 * Source data version of a chunk: the verified stamp if present, otherwise
	 * bounded by the writer version and the recorded Minecraft release family.
	 */
	static int chunkSourceVersion(CompoundTag versions) {
		if (NativeNbt.hasType(versions, "VerifiedChunkDataVersion", Tag.TAG_INT))
			return versions.getIntOr("VerifiedChunkDataVersion", 0);
		int version = versions.getIntOr("DataVersion", 0);
		int family = -1;
		ListTag mods = modList(versions.getCompoundOrEmpty("WorldFML"));
		// If several entries have the minecraft id, the last one decides; an unlisted release
		// leaves family at -1.
		for (int m = 0; m < mods.size(); m++) {
			CompoundTag mod = mods.getCompoundOrEmpty(m);
			if (mod.getStringOr("ModId", "").equals("minecraft")) {
				String release = mod.getStringOr(
						"ModVersion", "");
				family = release.equals("26.2") ? MINECRAFT_VERSION
						: release.equals("26.1.2") ? 4790
						: release.equals("1.21.11") ? 4671
						: release.equals("1.21.1") ? 3955
						: release.equals("1.20.6") ? 3839
						: release.equals("1.20.1") ? 3465
						: release.equals("1.19.4") ? 3337
						: release.equals("1.18.2") ? 2975
						: release.equals("1.17.1") ? 2730
						: release.equals("1.16.5") ? 2586
						: release.equals("1.15.2") ? 2230
						: release.equals("1.14.4") ? 1976
						: release.equals("1.13.2") ? 1631
						: release.equals("1.12.2") ? 1343
						: release.equals("1.11.2") ? 922
						: release.equals("1.10.2") ? 512 : -1;
			}
		}
		int stamped = NativeNbt.hasType(versions, "ChunkDataVersion", Tag.TAG_INT)
				? versions.getIntOr("ChunkDataVersion", 0) : -1;
		int writer = NativeNbt.hasType(versions, "CorpseWriterDataVersion", Tag.TAG_INT)
				? versions.getIntOr("CorpseWriterDataVersion", 0) : -1;
		// A stamp is trusted only within 512..MINECRAFT_VERSION. Example: writer 3000, family
		// 2975, stamped 3100 gives upper 3000 and result min(max(3100, 3000), 3000) = 3000.
		if (writer >= 512 && writer <= MINECRAFT_VERSION) {
			int upper = Math.max(family, writer);
			return stamped >= 512 && stamped <= MINECRAFT_VERSION
					? Math.min(Math.max(stamped, writer), upper) : writer;
		}
		// Without a usable writer version, the release family caps the stamp: stamped 3000 with
		// family 2975 gives 2975.
		if (family > 0)
			return stamped >= 512 && stamped <= MINECRAFT_VERSION
					? Math.min(stamped, family) : family;
		// With no writer, family or verified stamp, the raw DataVersion is used, or 0 when absent.
		return version;
	}

	/** ModList and LoadingModList must agree; otherwise no mods are reported. */
	static ListTag modList(CompoundTag fml) {
		// Lists that disagree yield an empty list, so no release family is found.
		if (fml.contains("ModList") && fml.contains("LoadingModList")
				&& !fml.get("ModList").equals(fml.get("LoadingModList")))
			return new ListTag();
		return NativeNbt.typedList(fml, fml.contains("ModList")
				? "ModList" : "LoadingModList", Tag.TAG_COMPOUND);
	}

	public interface RegionAttached {
	}
}
