// Stand-in for Forge's NewRegistryEvent: mods create their own registries here.
package net.minecraftforge.registries;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class NewRegistryEvent {
    public static final EventBus<NewRegistryEvent> BUS = EventBus.create(NewRegistryEvent.class);

    /**
     * Calls onFill now; Forge returns a supplier, fills later.
     */
    public <T> void create(RegistryBuilder<T> builder, Consumer<IForgeRegistry<T>> onFill) {
        ForgeRegistry<T> registry = GameData.add(new ForgeRegistry<T>(ResourceKey.createRegistryKey(builder.name)));
        onFill.accept(registry);
    }
}
