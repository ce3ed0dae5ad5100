// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: the DataVersion stamp helpers.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The numeric DataVersion entry, or the fallback when it is absent or not a number. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr("DataVersion", fallback);
    }

    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt("DataVersion", version);
        return tag;
    }
}
