// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: reads saved values by key or codec.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

public interface ValueInput {
    /** Decodes the whole input as a map; empty when the codec rejects it. */
    <T> Optional<T> read(MapCodec<T> codec);

    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<String> getString(String key);

    String getStringOr(String key, String defaultValue);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    float getFloatOr(String key, float defaultValue);

    double getDoubleOr(String key, double defaultValue);

    byte getByteOr(String key, byte defaultValue);

    short getShortOr(String key, short defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);
}
