// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with variable-length ints.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a ByteBuf rather than extending it as Minecraft's FriendlyByteBuf does, so only the varint
 * calls exist.
 */
public class FriendlyByteBuf {
    private final ByteBuf buffer;

    public FriendlyByteBuf(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too long");
    }
}
