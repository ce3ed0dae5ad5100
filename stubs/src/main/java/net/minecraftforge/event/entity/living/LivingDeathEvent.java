// Stand-in for Forge's LivingDeathEvent: posted when a player or mob dies, before its drops.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Carries the dying entity and its damage source. Unlike Forge's event, it types the entity as
 * Entity rather than LivingEntity and has no getSource, so handlers see only the entity.
 */
public final class LivingDeathEvent implements EventBus.Cancellable {
    public static final EventBus<LivingDeathEvent> BUS = EventBus.create(LivingDeathEvent.class);
    private final Entity entity;
    private final DamageSource source;
    private boolean canceled;

    public LivingDeathEvent(Entity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
