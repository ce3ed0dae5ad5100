// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable NBT int (type 3).
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        // This stub makes a new tag on each call, whereas Minecraft's reuses cached instances for
        // small values.
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Integer box() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
