// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: DynamicOps over gson's JsonElement tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) return (U) input;
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input.isJsonObject()) return convertMap(outOps, input);
        if (input.isJsonArray()) return convertList(outOps, input);
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isString()) return outOps.createString(primitive.getAsString());
        if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
        return convertNumber(outOps, primitive.getAsNumber());
    }

    /** Boxed Java numbers keep their type; parsed JSON numbers become int, long or double. */
    private static <U> U convertNumber(DynamicOps<U> outOps, Number number) {
        // Boxed numbers keep their own type here. DataFixerUpper's JsonOps narrows every number:
        // whole values go to the smallest of byte, short, int or long that holds them, and other
        // values go to float when that is exact, else to double.
        if (number instanceof Byte value) return outOps.createByte(value);
        if (number instanceof Short value) return outOps.createShort(value);
        if (number instanceof Integer value) return outOps.createInt(value);
        if (number instanceof Long value) return outOps.createLong(value);
        if (number instanceof Float value) return outOps.createFloat(value);
        if (number instanceof Double value) return outOps.createDouble(value);
        // For example, a parsed 5 becomes an int here, 3000000000 a long, and 1.0 a double because
        // of its dot; the library's JsonOps would give a byte, a long and a byte.
        String text = number.toString();
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long value = new BigDecimal(text).longValueExact();
                return value == (int) value ? outOps.createInt((int) value) : outOps.createLong(value);
            } catch (ArithmeticException | NumberFormatException tooLarge) {
                // falls through to double
            }
        }
        return outOps.createDouble(number.doubleValue());
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
        return DynamicOps.super.getBooleanValue(input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        // Neither error here carries a partial value. DataFixerUpper's JsonOps returns the
        // unchanged map as the partial result, so a chained merge there goes on past a bad entry.
        if (!map.isJsonObject() && !map.isJsonNull()) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof JsonPrimitive primitive) || !primitive.isString()) return DataResult.error(() -> "Key is not a string: " + key);
        JsonObject result = new JsonObject();
        if (map.isJsonObject()) map.getAsJsonObject().entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));
        result.add(key.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!input.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(input.getAsJsonObject().entrySet().stream()
                .map(entry -> Pair.of((JsonElement) new JsonPrimitive(entry.getKey()), entry.getValue())));
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject result = new JsonObject();
        map.forEach(pair -> result.add(getStringValue(pair.getFirst())
                .getOrThrow(message -> new IllegalArgumentException("Map key is not a string: " + pair.getFirst())), pair.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (!input.isJsonArray()) return DataResult.error(() -> "Not a JSON array: " + input);
        return DataResult.success(input.getAsJsonArray().asList().stream());
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray result = new JsonArray();
        input.forEach(result::add);
        return result;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
