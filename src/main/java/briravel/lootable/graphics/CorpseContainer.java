/*
 * Lays out a looting menu for a body's container and the player's inventory, and routes item moves
 * between them. The first four container slots hold one equippable item each, and the remaining
 * equipment slots sit in a row. The rest of the container fills a six-column grid, and the
 * player's 36 slots come after all of these. Throws, drops outside the window and hotbar swaps go
 * through tryRelease, which drops a copy and puts the source back if the drop fails. Items that
 * can't be dropped go into the player's inventory, and any overflow goes back to the body through
 * retainItem.
 */
package briravel.lootable.graphics;

import briravel.lootable.ItemStacks;
import briravel.lootable.LootableBodies;
import briravel.lootable.entities.EntityLootableBody;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;

/**
 * Model for the GUI.
 */
public class CorpseContainer extends AbstractContainerMenu {

    /**
     * Slot i of the container is checked against EQUIPMENT_SLOTS[i] for canEquip, and the array's
     * length marks where the equipment slots end and the grid begins.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EntityLootableBody.EQUIPMENT_SLOTS;

    /**
     * mayPlace casts this to Entity and releaseOrRetain casts it to EntityLootableBody, so those
     * paths need the container to be the body itself.
     */
    private final Container targetInventory;
    /**
     * Set when a quick-craft drag starts with a non-empty cursor, and cleared only by
     * resetQuickCraft.
     */
    private boolean dragging;

    /**
     * Uses window id 0, which is the id used by the client screen and by getServerGuiElement.
     */
    public CorpseContainer(Inventory playerItems, Container entity) {
        this(0, playerItems, entity);
    }

    public CorpseContainer(int windowId, Inventory playerItems, Container entity) {
        super(LootableBodies.CORPSE_CONTAINER, windowId);
        this.targetInventory = entity;

        int index;
        // Slots 0 to 3 stack down the left edge at x=8, y=8, 26, 44 and 62; each holds at most one
        // item that must be equippable in its matching equipment slot.
        for (index = 0; index < 4; ++index) {
            // Copied into a per-iteration local so the anonymous slot captures a fixed index.
            int i = index;
            this.addSlot(new Slot(targetInventory, i, 8, 8 + 18 * i) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack item) {
                    return !ItemStacks.emptyStack(item)
                            && item.getCount() > 0
                            && super.mayPlace(item)
                            && item.canEquip(EQUIPMENT_SLOTS[i], (Entity) CorpseContainer.this.targetInventory);
                }
            });
        }
        // Continues from index 4, so the remaining equipment slots form a row at y=98: index 4
        // sits at x=8, index 5 at x=26.
        for (; index < EQUIPMENT_SLOTS.length; ++index) {
            this.addSlot(new Slot(targetInventory, index, 8 + 18 * (index - 4), 98));
        }
        // n counts from the first non-equipment slot, so n=7 gives column 1, row 1 and a position
        // of (80, 26).
        for (; index < targetInventory.getContainerSize(); ++index) {
            int n = (index - EQUIPMENT_SLOTS.length);
            int x = n % 6;
            int y = n / 6;
            this.addSlot(new Slot(targetInventory, index, 62 + x * 18, 8 + y * 18));
        }

        // Player slots are added last, so menu indices 0 to containerSize-1 are the body's and the
        // next 36 are the player's; quickMoveStack relies on this split.
        this.bindPlayerInventory(playerItems, 140);
    }

    /* (non-Javadoc)
     * @see net.minecraft.world.inventory.AbstractContainerMenu#stillValid(net.minecraft.world.entity.player.Player)
     */
    @Override
    public boolean stillValid(Player player) {
        // A drag in progress is cancelled as soon as the container reports that it is no longer
        // usable.
        boolean valid = this.targetInventory.stillValid(player);
        if (!valid) {
            this.resetQuickCraft();
        }
        return valid;
    }

    /* (non-Javadoc)
     * @see net.minecraft.world.inventory.AbstractContainerMenu#clicked(int, int, net.minecraft.world.inventory.ContainerInput, net.minecraft.world.entity.player.Player)
     */
    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        if (!this.stillValid(player)) {
            this.resetQuickCraft();
            return;
        }
        // Any non-drag click that arrives mid-drag cancels the drag and is otherwise ignored.
        if (type != ContainerInput.QUICK_CRAFT && this.dragging) {
            this.resetQuickCraft();
            return;
        }
        // Only marks the drag; the click still falls through to the default handling at the end.
        if (type == ContainerInput.QUICK_CRAFT
                && AbstractContainerMenu.getQuickcraftHeader(button) == AbstractContainerMenu.QUICKCRAFT_HEADER_START
                && !ItemStacks.emptyStack(this.getCarried())
                && AbstractContainerMenu.isValidQuickcraftType(AbstractContainerMenu.getQuickcraftType(button), player)) {
            this.dragging = true;
        }
        // Throw with an empty cursor: button 0 removes one item and any other button removes the
        // whole stack, so a slot of 16 with button 1 removes 16. If the drop fails, the slot gets
        // back its pre-removal copy and the client is resynced.
        if (type == ContainerInput.THROW && ItemStacks.emptyStack(this.getCarried()) && slotId >= 0 && slotId < this.slots.size()) {
            Slot slot = this.getSlot(slotId);
            if (slot.hasItem() && slot.mayPickup(player)) {
                ItemStack original = slot.getItem().copy();
                ItemStack removed = slot.remove(button == 0 ? 1 : original.getCount());
                slot.onTake(player, removed);
                if (!this.tryRelease(player, removed, true)) {
                    slot.set(original);
                    this.resync(player);
                }
            }
            return;
        }
        // Click outside with something on the cursor: left drops the whole cursor and right drops
        // one. split shrinks the carried stack in place, which is why it is cleared at zero and
        // restored from the copy on failure.
        if ((type == ContainerInput.PICKUP || type == ContainerInput.QUICK_MOVE) && slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (button == 0 || button == 1)) {
            ItemStack cursor = this.getCarried();
            if (!ItemStacks.emptyStack(cursor)) {
                ItemStack original = cursor.copy();
                ItemStack removed = cursor.split(button == 0 ? cursor.getCount() : 1);
                if (cursor.getCount() == 0) {
                    this.setCarried(ItemStack.EMPTY);
                }
                if (!this.tryRelease(player, removed, true)) {
                    this.setCarried(original);
                    this.resync(player);
                }
            }
            return;
        }
        // Hotbar-key swap into a body slot; buttons 0 to 8 are the hotbar indices. Only the case
        // where the hotbar stack exceeds the slot's limit is handled here: a hotbar stack of 16
        // swapped into a one-item slot puts 1 in the slot and leaves 15 in the hotbar. The
        // displaced item goes into the inventory, and any overflow is dropped or returned to the
        // body.
        if (type == ContainerInput.SWAP && button >= 0 && button < 9 && slotId >= 0 && slotId < this.targetInventory.getContainerSize()) {
            Slot slot = this.getSlot(slotId);
            ItemStack incoming = player.getInventory().getItem(button);
            ItemStack displaced = slot.getItem();
            if (!ItemStacks.emptyStack(incoming) && !ItemStacks.emptyStack(displaced) && slot.mayPickup(player) && slot.mayPlace(incoming)) {
                int limit = Math.min(slot.getMaxStackSize(incoming), incoming.getMaxStackSize());
                if (limit > 0 && incoming.getCount() > limit) {
                    slot.set(incoming.split(limit));
                    slot.onTake(player, displaced);
                    // storeInPlayerInventory shrinks displaced as it places items, so whatever
                    // count remains afterwards did not fit.
                    this.storeInPlayerInventory(player.getInventory(), displaced);
                    if (displaced.getCount() > 0) {
                        this.releaseOrRetain(player, displaced);
                    }
                    return;
                }
            }
        }
        // Every click not returned above, including the start of a drag, gets the default menu
        // handling.
        super.clicked(slotId, button, type, player);
    }

    @Override
    public void removed(Player player) {
        // On close, a stack still on the cursor is dropped, stored or handed to the body instead
        // of being discarded.
        ItemStack cursor = this.getCarried();
        if (!ItemStacks.emptyStack(cursor)) {
            this.releaseOrRetain(player, cursor);
            this.setCarried(ItemStack.EMPTY);
        }
    }

    @Override
    protected void resetQuickCraft() {
        this.dragging = false;
        super.resetQuickCraft();
    }

    /**
     * broadcastFullState sends the menu contents to the client, so it is only called for a server
     * player.
     */
    private void resync(Player player) {
        if (player instanceof ServerPlayer) {
            this.broadcastFullState();
        }
    }

    /**
     * Drops without the thrower's name. If that fails, a copy is stored in the player's inventory,
     * and whatever doesn't fit is kept by the body; the passed stack itself is left unchanged on
     * that path.
     */
    private void releaseOrRetain(Player player, ItemStack stack) {
        if (ItemStacks.emptyStack(stack) || stack.getCount() <= 0) {
            return;
        }
        if (!this.tryRelease(player, stack, false)) {
            ItemStack remainder = stack.copy();
            this.storeInPlayerInventory(player.getInventory(), remainder);
            if (remainder.getCount() > 0) {
                ((EntityLootableBody) this.targetInventory).retainItem(remainder);
            }
        }
    }

    /**
     * Places the stack over several passes, with remainder keeping whatever is left over. An
     * undamaged stack first tries to merge into the selected slot, then the offhand, then the
     * first mergeable main slot. A damaged stack, or one with no merge target, goes to a free
     * slot. The method stops once no slot is found or the chosen slot has no room.
     */
    private void storeInPlayerInventory(Inventory inventory, ItemStack remainder) {
        while (remainder.getCount() > 0) {
            int destination = -1;
            if (!remainder.isDamaged()) {
                if (this.canStore(inventory, inventory.getSelectedSlot(), remainder)) {
                    destination = inventory.getSelectedSlot();
                } else if (this.canStore(inventory, Inventory.SLOT_OFFHAND, remainder)) {
                    destination = Inventory.SLOT_OFFHAND;
                } else {
                    for (int i = 0; i < inventory.getNonEquipmentItems().size(); i++) {
                        if (this.canStore(inventory, i, remainder)) {
                            destination = i;
                            break;
                        }
                    }
                }
            }
            if (destination < 0) {
                destination = inventory.getFreeSlot();
            }
            if (destination < 0) {
                return;
            }
            ItemStack current = inventory.getItem(destination);
            // Room is the lower of the item and inventory limits minus the current count. With a
            // limit of 64, 60 already in the slot and 10 incoming, 4 move and the loop carries on
            // with 6.
            int limit = Math.min(remainder.getMaxStackSize(), inventory.getMaxStackSize());
            int amount = Math.min(remainder.getCount(), Math.max(0, limit - (ItemStacks.emptyStack(current) ? 0 : current.getCount())));
            // Stops here when nothing can move, since the loop would otherwise pick the same slot
            // forever.
            if (amount == 0) {
                return;
            }
            if (ItemStacks.emptyStack(current)) {
                inventory.setItem(destination, remainder.split(amount));
                // Read back from the inventory so the pop timer is set on the stack now in the
                // slot.
                current = inventory.getItem(destination);
            } else {
                current.grow(amount);
                remainder.shrink(amount);
            }
            current.setPopTime(5);
            inventory.setChanged();
        }
    }

    /**
     * True only for a non-empty, stackable, mergeable slot below its limit; an empty slot returns
     * false and is left to getFreeSlot.
     */
    private boolean canStore(Inventory inventory, int slot, ItemStack incoming) {
        ItemStack current = inventory.getItem(slot);
        return !ItemStacks.emptyStack(current)
                && current.isStackable()
                && ItemStacks.canMerge(current, incoming)
                && current.getCount() < Math.min(current.getMaxStackSize(), inventory.getMaxStackSize());
    }

    /**
     * Returns whether a copy of the stack ended up in the world or in an outer drop capture.
     * includeName is passed to drop as its thrower-name flag: throws and outside clicks pass true,
     * while releaseOrRetain passes false.
     */
    private boolean tryRelease(Player player, ItemStack stack, boolean includeName) {
        if (ItemStacks.emptyStack(stack) || stack.getCount() <= 0) {
            return false;
        }
        if (player.level() instanceof ServerLevel world) {
            // Installs a fresh capture list and keeps any previous one, so the drop is caught
            // instead of being spawned straight away. The finally block puts the previous list
            // back even if drop throws.
            Collection<ItemEntity> capturing = player.captureDrops(new ArrayList<>());
            ItemEntity dropped;
            try {
                dropped = player.drop(stack.copy(), false, includeName);
                if (dropped != null) {
                    player.captureDrops().remove(dropped);
                }
            } finally {
                player.captureDrops(capturing);
            }
            if (dropped == null) {
                return false;
            }
            ItemTossEvent event = new ItemTossEvent(dropped, player);
            // A cancelled toss event counts as a failed release, so callers restore the source
            // stack.
            if (ItemTossEvent.BUS.post(event)) {
                return false;
            }
            // If an outer capture was active, the entity joins that list instead of being spawned
            // now.
            if (capturing != null) {
                capturing.add(event.getEntity());
                return true;
            }
            return world.addFreshEntity(event.getEntity());
        }
        // On the client, a copy is dropped and success is reported without any check.
        player.drop(stack.copy(), includeName);
        return true;
    }

    /**
     * Works in two passes: pass 0 tops up existing mergeable stacks and pass 1 fills empty slots,
     * each pass following mayPlace and the slot limit. With 40 items and one slot holding 60 of
     * 64, pass 0 adds 4 and pass 1 puts the remaining 36 in the first empty slot. With reverse,
     * the range is walked from end-1 down to start.
     */
    @Override
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean changed = false;
        int step = reverse ? -1 : 1;
        for (int pass = 0; pass < 2 && stack.getCount() > 0; ++pass) {
            // The bounds checks keep i inside [start, end) in both directions and stop early once
            // the stack is used up.
            for (int i = reverse ? end - 1 : start; i >= start && i < end && stack.getCount() > 0; i += step) {
                Slot slot = this.getSlot(i);
                if (!slot.mayPlace(stack)) {
                    continue;
                }
                ItemStack current = slot.getItem();
                int limit = Math.min(slot.getMaxStackSize(stack), stack.getMaxStackSize());
                if (pass == 0 && stack.isStackable() && !ItemStacks.emptyStack(current) && ItemStacks.canMerge(stack, current)) {
                    int amount = Math.min(stack.getCount(), Math.max(0, limit - current.getCount()));
                    if (amount > 0) {
                        current.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        changed = true;
                    }
                } else if (pass == 1 && ItemStacks.emptyStack(current) && limit > 0) {
                    slot.set(stack.split(Math.min(stack.getCount(), limit)));
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        int hostSize = this.targetInventory.getContainerSize();
        ItemStack stack = ItemStack.EMPTY;
        Slot slotObject = this.slots.get(slot);
        if (slotObject != null && slotObject.hasItem()) {
            ItemStack stackInSlot = slotObject.getItem();
            stack = stackInSlot.copy();
            // Body items go to the player slots from the last one backwards, so the hotbar fills
            // first; player items go to the body slots from the front.
            if (slot < hostSize) {
                if (!this.moveItemStackTo(stackInSlot, hostSize, 36 + hostSize, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                if (!this.moveItemStackTo(stackInSlot, 0, hostSize, false)) {
                    return ItemStack.EMPTY;
                }
            }
            if (stackInSlot.getCount() == 0) {
                slotObject.set(ItemStack.EMPTY);
            } else {
                slotObject.setChanged();
            }
            // Returning EMPTY means nothing moved, and also covers the case where the slot's count
            // is unchanged.
            if (stackInSlot.getCount() == stack.getCount()) {
                return ItemStack.EMPTY;
            }
            slotObject.onTake(player, stackInSlot);
        }
        return stack;
    }

    /**
     * The 27 main slots (inventory indices 9 to 35) form three rows from yOffset, and hotbar
     * indices 0 to 8 sit 58 pixels lower. With yOffset 140, the rows are at 140, 158 and 176 and
     * the hotbar is at 198.
     */
    protected void bindPlayerInventory(Inventory playerInv, int yOffset) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, yOffset + row * 18));
            }
        }
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(playerInv, i, 8 + i * 18, yOffset + 58));
        }
    }

}
