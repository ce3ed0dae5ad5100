/*
 * NBT helpers that move a corpse's complete compound tag through the game's value input/output
 * system and check tag shapes safely. `RAW_TAGS` is a map codec that decodes every entry of the
 * surrounding map into one `CompoundTag` and encodes each key back into the target format. The
 * remaining methods run a data fixer over a compound, test tag types without casting blindly, and
 * read or write UUIDs as four-int arrays.
 */
package briravel.lootable.upgrade;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class NativeNbt {
	private static final MapCodec<CompoundTag> RAW_TAGS = new MapCodec<>() {
		@Override public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, MapLike<T> input) {
			// Every entry of the input map is rebuilt into a map and parsed as a whole compound,
			// instead of reading named fields.
			return CompoundTag.CODEC.parse(ops, ops.createMap(input.entries()));
		}

		@Override public <T> RecordBuilder<T> encode(CompoundTag value, DynamicOps<T> ops, RecordBuilder<T> output) {
			// Each child tag is converted from NBT into whatever format the output builder uses.
			for (String key : value.keySet()) output.add(key, NbtOps.INSTANCE.convertTo(ops, value.get(key)));
			return output;
		}

		// No fixed field names are declared, because the codec takes whatever keys are present.
		@Override public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
	};

	public static CompoundTag rawTags(ValueInput input) {
		// Missing data, or data that fails to parse as a compound, raises `IllegalStateException`
		// instead of returning an empty tag.
		return input.read(RAW_TAGS).orElseThrow(() -> new IllegalStateException("Missing or invalid corpse data"));
	}

	public static void writeRawTags(ValueOutput output, CompoundTag tags) { output.store(RAW_TAGS, tags); }

	private NativeNbt() {}

	public static CompoundTag update(DataFixer fixer, DSL.TypeReference type, CompoundTag input, int source, int target) {
		// The tag is wrapped in a `Dynamic` over `NbtOps` and fixed from the `source` version to
		// the `target` version. The cast assumes the fixed value is still a compound.
		return (CompoundTag) fixer.update(type, new Dynamic<>(NbtOps.INSTANCE, input), source, target).getValue();
	}

	/** TAG_ANY_NUMERIC accepts any numeric tag. */
	public static boolean hasType(CompoundTag tag, String key, int type) {
		Tag raw = tag.get(key);
		// With `TAG_ANY_NUMERIC`, any numeric tag matches; otherwise the tag id must equal `type`
		// exactly. A missing key gives false.
		return raw != null && (type == Tag.TAG_ANY_NUMERIC ? raw instanceof NumericTag : raw.getId() == type);
	}

	public static boolean isListOf(Tag value, int type) {
		// A null or non-list value gives false, while an empty list gives true because `allMatch`
		// holds on no entries.
		return value instanceof ListTag list && list.stream().allMatch(entry -> entry.getId() == type);
	}

	public static ListTag typedList(CompoundTag tag, String key, int type) {
		Tag raw = tag.get(key);
		// The fallback is a new list that is not attached to `tag`, so additions to it do not
		// reach the tag.
		return isListOf(raw, type) ? (ListTag) raw : new ListTag();
	}

	public static boolean hasUuid(CompoundTag tag, String key) {
		// True only for an int array of exactly four ints, the length of a 128-bit UUID.
		return tag.getIntArray(key).filter(value -> value.length == 4).isPresent();
	}

	public static UUID readUuid(CompoundTag tag, String key) {
		// An absent or malformed value raises `IllegalArgumentException` naming the key.
		return tag.read(key, UUIDUtil.CODEC).orElseThrow(() -> new IllegalArgumentException("Invalid UUID " + key));
	}

	public static void writeUuid(CompoundTag tag, String key, UUID uuid) {
		tag.store(key, UUIDUtil.CODEC, uuid);
	}
}
