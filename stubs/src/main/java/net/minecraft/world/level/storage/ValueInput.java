// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: reads saved values by key or codec.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

public interface ValueInput {
    /** Decodes the whole input as a map; empty when the codec rejects it. */
    <T> Optional<T> read(MapCodec<T> codec);

    <T> Optional<T> read(String key, Codec<T> codec);
}
