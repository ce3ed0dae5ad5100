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
}
