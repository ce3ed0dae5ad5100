/*
 * Checks how client ticks schedule reads on a connection made by the connect screen over an
 * embedded channel. A handler counts every outbound read request, and setup zeroes the count once
 * connected. Each tick is followed by running the channel's pending tasks, so that a scheduled
 * read lands before counting. One read per tick is expected in the login state, none under another
 * inbound protocol or without the connect screen, and none, with no exception, once the event loop
 * is shut down.
 */
package briravel.lootable.network;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoop;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientLoginReadGuardTest {
	private final AtomicInteger reads = new AtomicInteger();
	private final DefaultEventLoop closedLoop = new DefaultEventLoop();
	private boolean armed;
	private boolean closing;
	private Minecraft minecraft;
	private EmbeddedChannel channel;
	private Connection connection;

	@BeforeEach
	void connect() throws Exception {
		ModLoader.loadMods(Dist.CLIENT);
		minecraft = Minecraft.getInstance();
		// Shut down before any use, so a task handed to this loop is rejected.
		closedLoop.shutdownGracefully(0, 0, TimeUnit.SECONDS).sync();
		// Once armed, the channel closes as its (shut down) loop is asked for: active when checked, closed after.
		channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
			@Override
			public void read(ChannelHandlerContext context) {
				reads.incrementAndGet();
				// Passes the request on, so the channel still reads after counting.
				context.read();
			}
		}) {
			@Override
			public boolean isActive() {
				return !closing && super.isActive();
			}

			@Override
			public EventLoop eventLoop() {
				closing |= armed;
				return closing ? closedLoop : super.eventLoop();
			}
		};
		ConnectScreen screen = new ConnectScreen(null);
		minecraft.gui.setScreen(screen);
		connection = screen.connect(channel);
		// Reads made while the connection was being set up are not counted.
		reads.set(0);
	}

	@AfterEach
	void close() {
		// Flags are cleared first so that finishing the channel uses its own loop and isActive
		// again follows the channel.
		armed = closing = false;
		channel.finishAndReleaseAll();
		minecraft.gui.setScreen(null);
	}

	private int readsAfterTick() {
		minecraft.tick();
		channel.runPendingTasks();
		return reads.getAndSet(0);
	}

	@Test
	void loginSchedulesOneReadEachTick() {
		assertEquals(1, readsAfterTick());
		// A second tick gives one read again, so reads do not pile up across ticks.
		assertEquals(1, readsAfterTick());
	}

	@Test
	void anotherProtocolReadsNothing() {
		connection.setupInboundProtocol(ProtocolInfo.of(ConnectionProtocol.CONFIGURATION));
		assertEquals(0, readsAfterTick());
		connection.setupInboundProtocol(ProtocolInfo.of(ConnectionProtocol.PLAY));
		assertEquals(0, readsAfterTick());
	}

	@Test
	void noConnectScreenReadsNothing() {
		minecraft.gui.setScreen(null);
		assertEquals(0, readsAfterTick());
	}

	@Test
	void closedLoopRejectingTheTaskDoesNotThrow() {
		armed = true;
		assertDoesNotThrow(minecraft::tick);
		// closing is true, so eventLoop was asked for during the tick and handed back the
		// shut-down loop.
		assertTrue(closing);
		assertEquals(0, reads.get());
	}
}
