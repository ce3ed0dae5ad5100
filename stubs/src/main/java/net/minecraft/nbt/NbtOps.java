// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /** Converting to NbtOps itself returns the input unchanged (not a copy). */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((ByteTag) input).value());
            case Tag.TAG_SHORT -> outOps.createShort(((ShortTag) input).value());
            case Tag.TAG_INT -> outOps.createInt(((IntTag) input).value());
            case Tag.TAG_LONG -> outOps.createLong(((LongTag) input).value());
            case Tag.TAG_FLOAT -> outOps.createFloat(((FloatTag) input).value());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((DoubleTag) input).value());
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray().clone()));
            case Tag.TAG_STRING -> outOps.createString(((StringTag) input).value());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(IntStream.of(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(LongStream.of(((LongArrayTag) input).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type " + input.getId());
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    /** Boxed Byte, Short, Integer, Long and Float keep their tag type; any other number becomes a double. */
    @Override
    public Tag createNumeric(Number value) {
        // Minecraft's NbtOps turns every number into a DoubleTag here; this stub keeps byte,
        // short, int, long and float as their own tag types.
        if (value instanceof Byte number) return ByteTag.valueOf(number);
        if (value instanceof Short number) return ShortTag.valueOf(number);
        if (value instanceof Integer number) return IntTag.valueOf(number);
        if (value instanceof Long number) return LongTag.valueOf(number);
        if (value instanceof Float number) return FloatTag.valueOf(number);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        return mergeToMap(map, Map.of(key, value));
    }

    /** Returns a new compound holding the map's entries (shared, not copied) plus the new ones; end values are skipped. */
    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        }
        CompoundTag result = new CompoundTag();
        if (map instanceof CompoundTag compound) compound.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        for (Map.Entry<Tag, Tag> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof StringTag key)) return DataResult.error(() -> "Key is not a string: " + entry.getKey(), result);
            if (entry.getValue().getId() != Tag.TAG_END) result.put(key.value(), entry.getValue());
        }
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(compound.entrySet().stream()
                .map(entry -> Pair.of((Tag) StringTag.valueOf(entry.getKey()), entry.getValue())));
    }

    /** A live view of the compound. */
    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return key instanceof StringTag string ? compound.get(string.value()) : null;
            }

            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return getMapValues(compound).getOrThrow();
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    /** Keys must be string tags; end values are skipped. */
    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(pair -> {
            if (!(pair.getFirst() instanceof StringTag key)) throw new IllegalArgumentException("Key is not a string: " + pair.getFirst());
            if (pair.getSecond().getId() != Tag.TAG_END) result.put(key.value(), pair.getSecond());
        });
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(list.stream());
        if (input instanceof ByteArrayTag array) {
            byte[] data = array.getAsByteArray();
            return DataResult.success(IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])));
        }
        if (input instanceof IntArrayTag array) return DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag array) return DataResult.success(Arrays.stream(array.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input.getId() == Tag.TAG_END) return DataResult.success(Stream.empty());
        return DataResult.error(() -> "Not a list: " + input);
    }

    /** Always a ListTag; arrays come only from createByteList, createIntList and createLongList. */
    @Override
    public Tag createList(Stream<Tag> input) {
        return new ListTag(input.toList());
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer buffer = input.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new ByteArrayTag(data);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag array ? DataResult.success(IntStream.of(array.getAsIntArray()))
                : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
