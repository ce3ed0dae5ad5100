package briravel.lootable.upgrade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Layout adapters for the legacy and flattened level-chunk formats.  Input that
 * mixes both layouts, or holds unreadable lists or sections, is rejected.
 */
final class TerrainChunkData {
	private TerrainChunkData() {
	}

	static final int FLATTENED_SCHEMA = 2842;

	/** Normalizes either on-disk level-chunk layout to one payload. */
	static CompoundTag payload(CompoundTag root) {
		// The legacy layout nests everything under a Level compound, so any flattened top-level
		// key next to it makes the input ambiguous and is rejected rather than guessed at.
		if (root.contains("Level")) {
			if (!NativeNbt.hasType(root, "Level", Tag.TAG_COMPOUND)
					|| root.contains("xPos") || root.contains("zPos")
					|| root.contains("sections") || root.contains("entities")
					|| root.contains("block_entities")) {
				throw new IllegalStateException(
						"Ambiguous legacy and flattened terrain payload");
			}
			CompoundTag level = root.getCompoundOrEmpty("Level");
			compounds(level, "Entities");
			compounds(level, "TileEntities");
			compounds(level, "Sections");
			return level;
		}

		// A flattened chunk must have int xPos and zPos and a sections list; yPos may be absent
		// but must be an int when present.
		if (!NativeNbt.hasType(root, "xPos", Tag.TAG_INT)
				|| !NativeNbt.hasType(root, "zPos", Tag.TAG_INT)
				|| (root.contains("yPos")
						&& !NativeNbt.hasType(root, "yPos", Tag.TAG_INT))
				|| !NativeNbt.hasType(root, "sections", Tag.TAG_LIST)
				|| root.contains("Entities") || root.contains("TileEntities")
				|| root.contains("Sections")) {
			throw new IllegalStateException(
					"Missing or ambiguous flattened terrain coordinates/schema");
		}
		compounds(root, "sections");
		compounds(root, "entities");
		compounds(root, "block_entities");
		// A section's Y may be stored as a byte or an int, but must stay within
		// byte range; block_states and biomes, when present, must be compounds.
		ListTag sections = NativeNbt.typedList(
				root, "sections", Tag.TAG_COMPOUND);
		for (Tag value : sections) {
			CompoundTag section = (CompoundTag) value;
			// && binds tighter than ||, so each contains-and-wrong-type pair is one clause: an
			// absent block_states or biomes passes. Y outside -128..127 fails even when stored as
			// an int.
			if (!(NativeNbt.hasType(section, "Y", Tag.TAG_BYTE)
					|| NativeNbt.hasType(section, "Y", Tag.TAG_INT))
					|| section.getIntOr("Y", 0) < Byte.MIN_VALUE
					|| section.getIntOr("Y", 0) > Byte.MAX_VALUE
					|| section.contains("block_states")
					&& !NativeNbt.hasType(section, "block_states", Tag.TAG_COMPOUND)
					|| section.contains("biomes")
					&& !NativeNbt.hasType(section, "biomes", Tag.TAG_COMPOUND)) {
				throw new IllegalStateException(
						"Unreadable flattened terrain section");
			}
		}
		// Called only for its check, so terrain stamped newer than MINECRAFT_VERSION throws here;
		// the returned version is not needed.
		flattenedVersion(root);
		return root;
	}

	/** Returns the fixer entity-list path for the input terrain layout. */
	static String entityKey(CompoundTag root) {
		return NativeNbt.hasType(root, "Level", Tag.TAG_COMPOUND)
				? "Entities" : "entities";
	}

	/**
	 * Returns the terrain's source version, no lower than the flattened schema;
	 * terrain saved by a newer Minecraft version is rejected.
	 */
	static int flattenedVersion(CompoundTag root) {
		int stamp = NativeNbt.hasType(root, "DataVersion", Tag.TAG_INT)
				? root.getIntOr("DataVersion", 0) : -1;
		if (stamp > UpgradePreservation.MINECRAFT_VERSION) {
			throw new IllegalStateException("Terrain was saved by a newer Minecraft version");
		}
		return Math.max(stamp, FLATTENED_SCHEMA);
	}

	/**
	 * An absent key is accepted; a present one must be a list of compounds.
	 */
	private static void compounds(CompoundTag parent, String key) {
		if (!parent.contains(key))
			return;
		Tag value = parent.get(key);
		if (!NativeNbt.isListOf(value, Tag.TAG_COMPOUND)) {
			throw new IllegalStateException(
					"Unreadable terrain list: " + key);
		}
	}
}
