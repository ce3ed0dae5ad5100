// Stand-in for Minecraft's ProtocolInfo: the protocol a connection's side currently speaks.
package net.minecraft.network;

public interface ProtocolInfo<T> {
    ConnectionProtocol id();

    static <T> ProtocolInfo<T> of(ConnectionProtocol id) {
        return () -> id;
    }
}
