// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException: thrown when NBT being read is too big or too deep.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NbtAccounterException(String message) {
        super(message);
    }
}
