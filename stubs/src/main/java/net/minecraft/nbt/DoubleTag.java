// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable NBT double (type 6).
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public byte byteValue() {
        return (byte) Math.floor(value);
    }

    @Override
    public short shortValue() {
        return (short) Math.floor(value);
    }

    @Override
    public int intValue() {
        return (int) Math.floor(value);
    }

    @Override
    public long longValue() {
        return (long) Math.floor(value);
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public Double box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
