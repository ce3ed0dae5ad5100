// Stand-in for Forge's RegisterEvent: posted once for each registry; register acts only for that registry.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterEvent {
    public static final EventBus<RegisterEvent> BUS = EventBus.create(RegisterEvent.class);
    private final ForgeRegistry<?> registry;

    RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (key.identifier().equals(registry.key().identifier())) {
            ((ForgeRegistry<T>) registry).register(id, value.get());
        }
    }
}
