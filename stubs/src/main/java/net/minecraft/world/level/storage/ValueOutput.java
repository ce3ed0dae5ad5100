// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: writes saved values by key or codec.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    /** Encodes the value as entries added at this level of the output. */
    <T> void store(MapCodec<T> codec, T value);

    <T> void store(String key, Codec<T> codec, T value);

    void discard(String key);
}
