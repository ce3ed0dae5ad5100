// Stand-in for Forge's FMLClientSetupEvent: posted once on the client after common setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLClientSetupEvent {
    public static final EventBus<FMLClientSetupEvent> BUS = EventBus.create(FMLClientSetupEvent.class);
}
