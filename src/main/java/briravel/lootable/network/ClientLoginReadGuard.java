/*
 * On each client tick while the connect screen is open, reads its private connection field
 * reflectively and schedules a single channel read on the Netty event loop if the channel is
 * active, auto-read is on and the inbound protocol is login.
 */
package briravel.lootable.network;

import io.netty.channel.Channel;

import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class ClientLoginReadGuard
{
	public void tick(TickEvent.ClientTickEvent.Post event)
	{
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.screen() instanceof ConnectScreen screen)
		{
			@SuppressWarnings("deprecation")
			Connection connection = ObfuscationReflectionHelper.getPrivateValue(
					ConnectScreen.class, screen, "connection");
			if (connection != null)
				resumeReads(connection.channel(), () ->
				{
					ProtocolInfo<?> protocol = connection.getInboundProtocolInfo();
					return protocol == null ? null : protocol.id();
				});
		}
	}

	public static void resumeReads(Channel channel, Supplier<ConnectionProtocol> currentProtocol)
	{
		// A closed channel, or one with no event loop yet, is skipped, since eventLoop() needs a
		// registered channel.
		if (channel == null || !channel.isActive() || !channel.isRegistered())
			return;

		try
		{
			channel.eventLoop().execute(() ->
			{
				// The checks are repeated inside the task because the channel and protocol can
				// change between scheduling and running.
				if (channel.isActive() && channel.config().isAutoRead() &&
						currentProtocol.get() == ConnectionProtocol.LOGIN)
					channel.read();
			});
		}
		catch (RejectedExecutionException closed)
		{
			// A rejected task is ignored only when the channel has already closed; a rejection on
			// a live channel is rethrown.
			if (channel.isActive())
				throw closed;
		}
	}
}
