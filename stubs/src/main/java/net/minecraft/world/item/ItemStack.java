// Stand-in for Minecraft's ItemStack: an item, a count and its saved components (damage among them).
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new CompoundTag());
    private final Item item;
    private int count;
    private final CompoundTag components;
    private int popTime;

    public ItemStack(Item item, int count) {
        this(item, count, new CompoundTag());
    }

    private ItemStack(Item item, int count, CompoundTag components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to amount off this stack and returns them. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getMaxStackSize();
    }

    public boolean isDamageableItem() {
        return !isEmpty() && item.getMaxDamage() > 0;
    }

    public int getDamageValue() {
        // Returns the stored damage as saved, while Minecraft clamps it to the range 0 to the
        // item's max damage.
        return components.getIntOr("minecraft:damage", 0);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean canEquip(EquipmentSlot slot, Entity entity) {
        return !isEmpty() && item.getEquipmentSlot() == slot;
    }

    public void setPopTime(int popTime) {
        this.popTime = popTime;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.item == second.item && first.components.equals(second.components);
    }

    /** The saved form: id, count and components (when any). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(ForgeRegistries.ITEMS.getKey(item)));
        tag.putInt("count", count);
        if (!components.isEmpty()) {
            tag.put("components", components.copy());
        }
        return tag;
    }

    /** Reads the saved form; empty when the id is unknown or the count is not positive. Other keys are ignored. */
    public static Optional<ItemStack> parse(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        int count = tag.getIntOr("count", 1);
        if (item == null || count <= 0) {
            return Optional.empty();
        }
        return Optional.of(new ItemStack(item, count, tag.getCompoundOrEmpty("components").copy()));
    }

    @Override
    public String toString() {
        return getCount() + " " + item;
    }
}
