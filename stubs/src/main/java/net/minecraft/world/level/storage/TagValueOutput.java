// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: a ValueOutput writing into a CompoundTag through NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag output;

    private TagValueOutput(CompoundTag output) {
        this.output = output;
    }

    public static TagValueOutput createWithoutContext() {
        return new TagValueOutput(new CompoundTag());
    }

    /** The compound written so far (the live one, not a copy). */
    public CompoundTag buildResult() {
        return output;
    }

    /** Throws IllegalStateException when the codec fails. */
    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        Tag built = codec.encode(value, NbtOps.INSTANCE, NbtOps.INSTANCE.mapBuilder()).build(new CompoundTag())
                .getOrThrow(message -> new IllegalStateException("Cannot store value: " + message));
        if (!(built instanceof CompoundTag entries)) throw new IllegalStateException("Map codec did not build a compound");
        for (String key : entries.keySet()) output.put(key, entries.get(key));
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        output.store(key, codec, value);
    }

    @Override
    public void discard(String key) {
        output.remove(key);
    }
}
