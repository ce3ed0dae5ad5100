// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, and the plain click handling
// (pick up, place, swap with the hotbar, shift-click, throw, drag, drop outside) menus fall back to.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftStatus;
    private int quickcraftType;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slot);

    /** Counts the full-state pushes a server would send. */
    public void broadcastFullState() {
        stateId++;
    }

    public int getStateId() {
        return stateId;
    }

    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    public static int getQuickcraftType(int button) {
        return button >> 2 & 3;
    }

    /** Even splitting (0) and one each (1); cloning (2) is for creative players, who do not exist here. */
    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == 0 || type == 1;
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        if (type == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        // CLONE and PICKUP_ALL clicks fall through every branch and do nothing here, whereas
        // Minecraft gathers matching stacks onto the cursor on PICKUP_ALL.
        if (type == ContainerInput.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                drop(player, button == 0 ? carried : carried.split(1));
                if (button == 0 || carried.isEmpty()) {
                    carried = ItemStack.EMPTY;
                }
            }
        } else if (slotId < 0 || slotId >= slots.size()) {
            return;
        } else if (type == ContainerInput.PICKUP) {
            pickupOrPlace(getSlot(slotId), button, player);
        } else if (type == ContainerInput.QUICK_MOVE) {
            // Repeats while quickMoveStack returns a stack, at most 64 times, while Minecraft
            // repeats only while the slot still holds the same item.
            for (int guard = 0; guard < 64 && !quickMoveStack(player, slotId).isEmpty(); guard++) {
                // Moves again until nothing more goes.
            }
        } else if (type == ContainerInput.SWAP && button >= 0 && button < 9) {
            // Only hotbar buttons 0-8 swap here; Minecraft also takes button 40 to swap with the
            // offhand.
            swap(getSlot(slotId), player.getInventory(), button, player);
        } else if (type == ContainerInput.THROW && carried.isEmpty()) {
            Slot slot = getSlot(slotId);
            if (slot.hasItem() && slot.mayPickup(player)) {
                ItemStack removed = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, removed);
                drop(player, removed);
            }
        }
    }

    private void pickupOrPlace(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int moved = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                if (moved > 0) {
                    inSlot.grow(moved);
                    carried.shrink(moved);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                slot.set(carried);
                carried = inSlot;
                slot.onTake(player, inSlot);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPickup(player)) {
            int moved = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
            // Takes from the slot without calling onTake, which Minecraft calls after this pickup.
            carried.grow(slot.remove(moved).getCount());
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    private void swap(Slot slot, Inventory inventory, int hotbar, Player player) {
        ItemStack held = inventory.getItem(hotbar);
        ItemStack inSlot = slot.getItem();
        if (held.isEmpty() && !inSlot.isEmpty() && slot.mayPickup(player)) {
            inventory.setItem(hotbar, inSlot);
            slot.set(ItemStack.EMPTY);
            slot.onTake(player, inSlot);
        } else if (!held.isEmpty() && slot.mayPlace(held) && (inSlot.isEmpty() || slot.mayPickup(player))) {
            int limit = slot.getMaxStackSize(held);
            if (held.getCount() > limit) {
                slot.set(held.split(limit));
                if (!inSlot.isEmpty() && !inventory.add(inSlot)) {
                    drop(player, inSlot);
                }
            } else {
                inventory.setItem(hotbar, inSlot);
                slot.set(held);
            }
            if (!inSlot.isEmpty()) {
                slot.onTake(player, inSlot);
            }
        }
    }

    private void quickCraft(int slotId, int button, Player player) {
        int header = getQuickcraftHeader(button);
        if (header == QUICKCRAFT_HEADER_START && quickcraftStatus == 0 && !carried.isEmpty()
                && isValidQuickcraftType(getQuickcraftType(button), player)) {
            quickcraftType = getQuickcraftType(button);
            quickcraftStatus = 1;
            quickcraftSlots.clear();
        } else if (header == QUICKCRAFT_HEADER_CONTINUE && quickcraftStatus == 1 && slotId >= 0 && slotId < slots.size()) {
            Slot slot = getSlot(slotId);
            if (slot.mayPlace(carried) && (!slot.hasItem() || ItemStack.isSameItemSameComponents(slot.getItem(), carried))) {
                quickcraftSlots.add(slot);
            }
        } else if (header == QUICKCRAFT_HEADER_END && quickcraftStatus == 1) {
            // A drag over a single slot is spread like any other, while Minecraft turns it into a
            // plain pickup click on that slot.
            int each = quickcraftType == 0 && !quickcraftSlots.isEmpty() ? carried.getCount() / quickcraftSlots.size() : 1;
            for (Slot slot : quickcraftSlots) {
                int room = slot.getMaxStackSize(carried) - slot.getItem().getCount();
                int moved = Math.min(Math.min(each, room), carried.getCount());
                if (moved > 0) {
                    if (slot.hasItem()) {
                        slot.getItem().grow(carried.split(moved).getCount());
                        slot.setChanged();
                    } else {
                        slot.set(carried.split(moved));
                    }
                }
            }
            if (carried.isEmpty()) {
                carried = ItemStack.EMPTY;
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    /** Moves the stack into the slots start..end, topping up equal stacks first; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = reverse ? end - 1 : start; i >= start && i < end && !stack.isEmpty(); i += reverse ? -1 : 1) {
                Slot slot = getSlot(i);
                ItemStack current = slot.getItem();
                if (!slot.mayPlace(stack)) {
                    continue;
                }
                int limit = slot.getMaxStackSize(stack);
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)
                        && current.getCount() < limit) {
                    int amount = Math.min(stack.getCount(), limit - current.getCount());
                    current.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                } else if (pass == 1 && current.isEmpty()) {
                    // Goes on filling further empty slots while any of the stack is left, where
                    // Minecraft stops after the first empty slot it fills.
                    slot.set(stack.split(limit));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Drops what the cursor still holds when the menu closes. */
    public void removed(Player player) {
        // Always drops the cursor stack, while Minecraft first puts it back into the inventory of
        // a living, connected player.
        if (!carried.isEmpty()) {
            drop(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    private static void drop(Player player, ItemStack stack) {
        ItemEntity dropped = player.drop(stack, false, true);
        if (dropped != null && player.captureDrops() == null && !player.level().isClientSide()) {
            player.level().addFreshEntity(dropped);
        }
    }
}
