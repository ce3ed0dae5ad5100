// Stand-in for Forge's FMLCommonSetupEvent: posted once on both sides after registration.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLCommonSetupEvent {
    public static final EventBus<FMLCommonSetupEvent> BUS = EventBus.create(FMLCommonSetupEvent.class);
}
