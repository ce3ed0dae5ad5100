// Stand-in for Forge's ItemTossEvent: a player is about to throw an item entity; cancelling keeps it out of the world.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ItemTossEvent implements EventBus.Cancellable {
    public static final EventBus<ItemTossEvent> BUS = EventBus.create(ItemTossEvent.class);
    private final ItemEntity entity;
    private final Player player;
    private boolean canceled;

    public ItemTossEvent(ItemEntity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public ItemEntity getEntity() {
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
