// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common view of the six numeric NBT tags.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    byte byteValue();

    short shortValue();

    int intValue();

    long longValue();

    float floatValue();

    double doubleValue();

    /** The value as its Java box (Byte, Short, Integer, Long, Float or Double). */
    Number box();
}
