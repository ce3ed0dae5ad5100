/*
 * Reads a saved corpse's UUID from either the int-array UUID tag or the legacy UUIDMost/UUIDLeast
 * long pair, accepting both forms together only when they agree.
 */
package briravel.lootable.upgrade;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class CorpseIdentity
{
	private CorpseIdentity()
	{
	}

	static UUID read(CompoundTag data)
	{
		UUID current = null;
		UUID legacy = null;
		// The array form must be an int-array tag of exactly four ints; a wrong tag type or length
		// is rejected.
		if (data.contains("UUID"))
		{
			if (!NativeNbt.hasType(data, "UUID", Tag.TAG_INT_ARRAY) ||
					data.getIntArray("UUID").orElseGet(() -> new int[0]).length != 4)
				throw new IllegalArgumentException("Malformed corpse UUID array");
			current = NativeNbt.readUuid(data, "UUID");
		}
		// Either legacy key alone triggers this check, so both halves must be longs; one present
		// without the other throws.
		if (data.contains("UUIDMost") || data.contains("UUIDLeast"))
		{
			if (!NativeNbt.hasType(data, "UUIDMost", Tag.TAG_LONG) ||
					!NativeNbt.hasType(data, "UUIDLeast", Tag.TAG_LONG))
				throw new IllegalArgumentException("Malformed legacy corpse UUID");
			legacy = new UUID(data.getLongOr("UUIDMost", 0L), data.getLongOr("UUIDLeast", 0L));
		}
		if (current != null && legacy != null && !current.equals(legacy))
			throw new IllegalArgumentException("Conflicting saved corpse UUIDs");
		if (current == null && legacy == null)
			throw new IllegalArgumentException("Missing saved corpse UUID");
		return current == null ? legacy : current;
	}

	static boolean present(CompoundTag data)
	{
		return data.contains("UUID") || data.contains("UUIDMost") ||
				data.contains("UUIDLeast");
	}
}
