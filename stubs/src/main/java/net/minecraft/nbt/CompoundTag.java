// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a working NBT compound (type 10) keeping insertion order.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(compound)
                    : DataResult.error(() -> "Not a compound tag: " + tag);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
    };

    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** A deep copy. */
    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    /** A live, read-only view of the keys in insertion order. */
    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return Collections.unmodifiableMap(tags).entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Returns null when absent. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** Stores the tag itself (no copy) and returns the previous value, or null. */
    public Tag put(String key, Tag tag) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(tag, "tag");
        if (tag.getId() == TAG_END) throw new IllegalArgumentException("An end tag cannot be stored under " + key);
        return tags.put(key, tag);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** Keeps the given array (no copy), as do the other array puts. */
    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : null;
    }

    public byte getByteOr(String key, byte defaultValue) {
        NumericTag tag = numeric(key);
        return tag == null ? defaultValue : tag.byteValue();
    }

    /** Any numeric tag reads as a boolean: true when its byte value is nonzero. */
    public boolean getBooleanOr(String key, boolean defaultValue) {
        NumericTag tag = numeric(key);
        return tag == null ? defaultValue : tag.byteValue() != 0;
    }

    public int getIntOr(String key, int defaultValue) {
        NumericTag tag = numeric(key);
        return tag == null ? defaultValue : tag.intValue();
    }

    public long getLongOr(String key, long defaultValue) {
        NumericTag tag = numeric(key);
        return tag == null ? defaultValue : tag.longValue();
    }

    public float getFloatOr(String key, float defaultValue) {
        NumericTag tag = numeric(key);
        return tag == null ? defaultValue : tag.floatValue();
    }

    public String getStringOr(String key, String defaultValue) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : defaultValue;
    }

    /** The stored array itself, not a copy (likewise for the other arrays). */
    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? Optional.of(tag.getAsByteArray()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsIntArray()) : Optional.empty();
    }

    /** The stored compound itself, or a new detached empty compound when absent or of another type. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The stored list itself, or a new detached empty list when absent or of another type. */
    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    /** Decodes the value under the key; empty when absent or when the codec rejects it. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    /** Encodes the value under the key; throws IllegalStateException when the codec fails. */
    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value)
                .getOrThrow(message -> new IllegalStateException("Cannot store " + key + ": " + message)));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream()
                .map(entry -> (PLAIN_KEY.matcher(entry.getKey()).matches() ? entry.getKey()
                        : StringTag.quoteAndEscape(entry.getKey())) + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
