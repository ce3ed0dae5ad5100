// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable NBT byte (type 1).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    public static ByteTag valueOf(byte value) {
        // This stub makes a new tag on each call, whereas Minecraft's returns a cached instance
        // for every byte value.
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Byte box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
