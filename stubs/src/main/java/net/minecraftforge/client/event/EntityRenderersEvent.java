// Stand-in for Forge's EntityRenderersEvent: RegisterRenderers is posted on the client once mods are set up.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Holds the client's renderer-registration event, whose one method passes each renderer provider
 * straight to EntityRenderers.
 */
public abstract class EntityRenderersEvent {
    public static final class RegisterRenderers extends EntityRenderersEvent {
        public static final EventBus<RegisterRenderers> BUS = EventBus.create(RegisterRenderers.class);

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }
    }
}
