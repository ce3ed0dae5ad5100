// Stand-in for Minecraft's ConnectScreen: shown while joining a server; holds the connection once it is made.
package net.minecraft.client.gui.screens;

import io.netty.channel.Channel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile Connection connection;

    public ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    /** Connects over the channel; after the handshake the server's replies come in the LOGIN protocol. */
    public Connection connect(Channel channel) {
        connection = new Connection(channel, ProtocolInfo.of(ConnectionProtocol.LOGIN));
        return connection;
    }

    @Override
    public void onClose() {
        Connection open = connection;
        if (open != null && open.channel() != null) {
            open.channel().close();
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.centeredText(font, title.getString(), width / 2, height / 2 - 50, -1);
    }
}
