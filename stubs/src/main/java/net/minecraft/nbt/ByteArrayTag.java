// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: an NBT array of bytes (type 7).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    /** Keeps the given array (no copy). */
    public ByteArrayTag(byte[] data) {
        this.data = Objects.requireNonNull(data);
    }

    public byte[] getAsByteArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // Each element gets a lowercase b suffix here, unlike Minecraft's printer, which writes an
        // uppercase B inside byte arrays.
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return out.append(']').toString();
    }
}
