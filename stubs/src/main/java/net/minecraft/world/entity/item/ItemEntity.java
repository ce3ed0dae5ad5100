// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    @SuppressWarnings("unchecked")
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this((EntityType<? extends ItemEntity>) ForgeRegistries.ENTITY_TYPES.getValue(Identifier.withDefaultNamespace("item")), level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (!item.isEmpty()) {
            output.store("Item", net.minecraft.nbt.CompoundTag.CODEC, item.save());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // An absent or unreadable item leaves an empty stack here, while Minecraft discards an
        // item entity whose loaded stack is empty.
        item = input.read("Item", net.minecraft.nbt.CompoundTag.CODEC).flatMap(ItemStack::parse).orElse(ItemStack.EMPTY);
    }
}
