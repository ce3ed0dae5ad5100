// Stand-in for Minecraft's EntityRenderers and its render dispatcher: the renderer registered for each entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The renderer of the entity's type, made once; null when none is registered (nothing can draw it). */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        EntityRendererProvider<?> provider = PROVIDERS.get(entity.getType());
        return provider == null ? null
                : (EntityRenderer<T>) RENDERERS.computeIfAbsent(entity.getType(), type -> provider.create(new EntityRendererProvider.Context()));
    }
}
