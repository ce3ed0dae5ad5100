// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: a ValueInput reading a CompoundTag through NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public final class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    /** Reads the given compound itself (no copy). */
    public static ValueInput create(CompoundTag input) {
        return new TagValueInput(input);
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return NbtOps.INSTANCE.getMap(input).flatMap(map -> codec.decode(NbtOps.INSTANCE, map)).result();
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return input.read(key, codec);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return input.getStringOr(key, defaultValue);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return input.getIntOr(key, defaultValue);
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return input.getLongOr(key, defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return input.getFloatOr(key, defaultValue);
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        return input.getDoubleOr(key, defaultValue);
    }

    @Override
    public byte getByteOr(String key, byte defaultValue) {
        return input.getByteOr(key, defaultValue);
    }

    @Override
    public short getShortOr(String key, short defaultValue) {
        return input.getShortOr(key, defaultValue);
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return input.getBooleanOr(key, defaultValue);
    }
}
