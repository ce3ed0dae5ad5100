// Stand-in for Minecraft's network Connection: a netty channel and the protocol its inbound side speaks.
package net.minecraft.network;

import io.netty.channel.Channel;

public class Connection {
    private final Channel channel;
    private volatile ProtocolInfo<?> inboundProtocol;

    public Connection(Channel channel, ProtocolInfo<?> inboundProtocol) {
        this.channel = channel;
        this.inboundProtocol = inboundProtocol;
    }

    public Channel channel() {
        return channel;
    }

    public ProtocolInfo<?> getInboundProtocolInfo() {
        return inboundProtocol;
    }

    public void setupInboundProtocol(ProtocolInfo<?> protocol) {
        this.inboundProtocol = protocol;
    }
}
