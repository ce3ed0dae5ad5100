/*
 * Repairs corpse positions inside a chunk's saved entity list before the entities load. `prepare`
 * walks each root entity and, recursively, its passengers, and calls `repair` on those that
 * `UpgradeJournal.corpse` accepts. `repair` rewrites `Pos` as three finite, in-range doubles and
 * moves a root corpse back into its saved chunk. It then keeps the original `Pos` value in a
 * recovery list under `LootableBodiesInvalidFields`.
 */
package briravel.lootable.upgrade;

import briravel.lootable.ModLog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class SavedCorpsePosition {
	private static final String RECOVERY = "LootableBodiesInvalidFields";

	private SavedCorpsePosition() {}

	/**
	 * Axis 1 (Y) allows up to 20,000,000 in either direction, and X and Z allow up to 30,000,000.
	 * NaN and infinite values fail.
	 */
	public static boolean isSafeCoordinate(int axis, double value) {
		if (axis < 0 || axis > 2) throw new IllegalArgumentException("Invalid position axis");
		return Double.isFinite(value) && Math.abs(value) <= (axis == 1 ? 20_000_000D : 30_000_000D);
	}

	static void prepare(ListTag roots, int chunkX, int chunkZ) {
		// Each root is cast to a compound, so a non-compound root throws `ClassCastException`.
		for (Tag root : roots) visit(((CompoundTag) root), chunkX, chunkZ, true, 0);
	}

	private static void visit(CompoundTag entity, int x, int z, boolean root, int depth) {
		// The depth limit bounds recursion through deeply nested passenger lists.
		if (depth > 512) throw new IllegalStateException("Saved corpse passenger tree is too deep");
		if (UpgradeJournal.corpse(entity)) repair(entity, x, z, root);
		// Passengers are visited with `root` set to false, so they are not pulled into the chunk.
		for (Tag rider : NativeNbt.typedList(entity, "Passengers", Tag.TAG_COMPOUND)) visit((CompoundTag) rider, x, z, false, depth + 1);
	}

	private static void repair(CompoundTag entity, int x, int z, boolean root) {
		Tag raw = entity.get("Pos");
		ListTag list = raw instanceof ListTag value ? value : null;
		// A missing `Pos`, a non-list `Pos` or a wrong-sized `Pos` already counts as a change,
		// even if the coordinates that were read turn out to be valid.
		boolean changed = list == null || list.size() != 3;
		double[] position = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			Tag value = list != null && axis < list.size() ? list.get(axis) : null;
			// A missing or non-numeric entry becomes NaN, which fails the safety check. For chunk
			// x=3 the X fallback is 3*16+8.5 = 56.5.
			double number = value instanceof NumericTag n ? n.doubleValue() : Double.NaN;
			// Invalid coordinates fall back to the chunk centre at height 64.
			if (!isSafeCoordinate(axis, number)) { number = axis == 1 ? 64D : (axis == 0 ? x : z) * 16.0D + 8.5D; changed = true; }
			position[axis] = number;
		}
		// A root entity must lie inside the chunk it was saved in.
		if (root) for (int axis : new int[]{0, 2}) {
			int chunk = axis == 0 ? x : z;
			// For chunk x=2 and X=10.0, floor(10/16) = 0, which is not 2, so X becomes 2*16+8.5 =
			// 40.5.
			if (Math.floor(position[axis] / 16.0D) != chunk) { position[axis] = chunk * 16.0D + 8.5D; changed = true; }
		}
		// An entity whose position needed no change is neither rewritten nor logged.
		if (!changed) return;
		// A chunk index far enough out can push the fallback past the limit. For example, chunk
		// 2,000,000 gives 32,000,008.5, which is over 30,000,000.
		for (int axis = 0; axis < 3; axis++) if (!isSafeCoordinate(axis, position[axis])) {
			throw new IllegalStateException("Saved containing chunk has no safe corpse position");
		}
		ListTag normalized = new ListTag();
		for (double number : position) normalized.add(DoubleTag.valueOf(number));
		entity.put("Pos", normalized);
		ModLog.warning("Lootable Bodies recovered malformed corpse position in chunk %s,%s", x, z);
		// When there was no `Pos` tag, there is no original value to keep.
		if (raw == null) return;
		Tag metadata = entity.get(RECOVERY);
		ListTag records = new ListTag();
		// An existing list of compounds is copied and extended; any other value already under the
		// key is kept as a `Recovery` record.
		if (NativeNbt.isListOf(metadata, Tag.TAG_COMPOUND)) records = (ListTag) metadata.copy();
		else if (metadata != null) retain(records, "Recovery", metadata);
		retain(records, "Pos", raw);
		entity.put(RECOVERY, records);
	}

	private static void retain(ListTag records, String source, Tag value) {
		CompoundTag record = new CompoundTag();
		record.putString("Source", source);
		record.put("Data", value.copy());
		// The `contains` check stops an identical record from being added twice.
		if (!records.contains(record)) records.add(record);
	}
}
