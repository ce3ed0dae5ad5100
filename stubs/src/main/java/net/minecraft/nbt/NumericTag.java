// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common view of the six numeric NBT tags.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    /** The value as its Java box (Byte, Short, Integer, Long, Float or Double). */
    Number box();

    default byte byteValue() {
        return box().byteValue();
    }

    default short shortValue() {
        return box().shortValue();
    }

    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }
}
