// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer menus' extra data is written to.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf buffer) {
        super(buffer);
    }
}
