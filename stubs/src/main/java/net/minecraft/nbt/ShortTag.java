// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an immutable NBT short (type 2).
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) {
        // Always a new tag, unlike Minecraft, which hands out cached tags for small values; equals
        // still matches them.
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Short box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
