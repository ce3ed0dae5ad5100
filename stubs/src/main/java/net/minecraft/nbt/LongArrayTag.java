// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an NBT array of longs (type 12).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class LongArrayTag implements Tag {
    private final long[] data;

    /** Keeps the given array (no copy). */
    public LongArrayTag(long[] data) {
        this.data = Objects.requireNonNull(data);
    }

    public long[] getAsLongArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return out.append(']').toString();
    }
}
