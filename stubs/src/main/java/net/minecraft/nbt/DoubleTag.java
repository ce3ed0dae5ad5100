// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable NBT double (type 6).
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        // Always a new tag, unlike Minecraft, which returns one shared tag for zero.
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
    public Double box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
