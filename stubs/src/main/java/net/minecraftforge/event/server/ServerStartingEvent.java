// Stand-in for Forge's ServerStartingEvent: posted after the server created its levels.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ServerStartingEvent {
    public static final EventBus<ServerStartingEvent> BUS = EventBus.create(ServerStartingEvent.class);
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
