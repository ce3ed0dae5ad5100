// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable NBT long (type 4).
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        // This stub makes a new tag on each call, whereas Minecraft's reuses cached instances for
        // small values.
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Long box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
