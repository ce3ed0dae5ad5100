// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), armour 36-39 (feet to head), offhand 40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public List<ItemStack> getNonEquipmentItems() {
        return items.subList(0, 36);
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** The inventory slot of an equipment slot. */
    public int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> SLOT_OFFHAND;
            default -> 36 + List.of(ARMOR).indexOf(slot);
        };
    }

    public int getFreeSlot() {
        for (int i = 0; i < 36; i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Merges into matching stacks, then fills free main slots; returns whether all of it went in. */
    public boolean add(ItemStack stack) {
        // Merges into main slots 0-35 in order only, while Minecraft's Inventory tries the
        // selected slot and then the offhand before the main slots.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack current = items.get(i);
            if (!current.isEmpty() && current.isStackable() && ItemStack.isSameItemSameComponents(current, stack)) {
                int moved = Math.min(stack.getCount(), Math.min(current.getMaxStackSize(), getMaxStackSize()) - current.getCount());
                if (moved > 0) {
                    current.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        int free;
        while (!stack.isEmpty() && (free = getFreeSlot()) >= 0) {
            items.set(free, stack.split(Math.min(stack.getMaxStackSize(), getMaxStackSize())));
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack current = getItem(slot);
        return current.isEmpty() ? ItemStack.EMPTY : current.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return current;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /**
     * Does nothing here, while Minecraft's Inventory bumps a change counter on each call.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }
}
