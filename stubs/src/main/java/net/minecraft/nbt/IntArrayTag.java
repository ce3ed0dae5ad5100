// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an NBT array of ints (type 11).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class IntArrayTag implements Tag {
    private final int[] data;

    /** Keeps the given array (no copy). */
    public IntArrayTag(int[] data) {
        this.data = Objects.requireNonNull(data);
    }

    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("");
        return out.append(']').toString();
    }
}
