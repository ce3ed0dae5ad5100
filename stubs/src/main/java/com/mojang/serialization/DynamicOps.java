// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: reads and builds values of one format (NBT, JSON).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    /** Rebuilds the input, recursively, as a value of the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** Returns a new map holding the entries of map (which may be empty()) plus key -> value. */
    DataResult<T> mergeToMap(T map, T key, T value);

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> entry : values.entrySet()) {
            result = result.flatMap(current -> mergeToMap(current, entry.getKey(), entry.getValue()));
        }
        return result;
    }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(pair -> map.put(pair.getFirst(), pair.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    default T createByteList(ByteBuffer input) {
        // Reads only the bytes from the buffer's position to its limit. DataFixerUpper's default
        // reads every index from 0 to the capacity, whatever the position and limit.
        ByteBuffer buffer = input.duplicate();
        Stream.Builder<T> values = Stream.builder();
        while (buffer.hasRemaining()) values.add(createByte(buffer.get()));
        return createList(values.build());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input).map(values -> Stream.of(values).mapToInt(Number::intValue));
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    private DataResult<Number[]> numbers(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> elements = stream.toList();
            Number[] values = new Number[elements.size()];
            for (int i = 0; i < values.length; i++) {
                var number = getNumberValue(elements.get(i)).result();
                if (number.isEmpty()) return DataResult.error(() -> "Some elements are not numbers: " + input);
                values[i] = number.get();
            }
            return DataResult.success(values);
        });
    }

    default DataResult<T> get(T input, String key) {
        return getGeneric(input, createString(key));
    }

    default DataResult<T> getGeneric(T input, T key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(element -> convertTo(outOps, element)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
                .map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
    }
}
