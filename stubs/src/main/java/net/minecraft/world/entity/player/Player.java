// Stand-in for Minecraft's Player: a profile, an inventory, health, attacking, using entities, dying and dropping.
package net.minecraft.world.entity.player;

import java.util.Collection;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private Collection<ItemEntity> capturedDrops;
    private float health = 20F;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile profile) {
        super(ForgeRegistries.ENTITY_TYPES.getValue(Identifier.withDefaultNamespace("player")), level);
        this.profile = profile;
        ProfileResolver.get().remember(profile);
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public float getHealth() {
        return health;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventory.slotOf(slot));
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventory.slotOf(slot), stack);
    }

    /** Starts capturing drops into the given collection (null stops); returns the previous collection. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> drops) {
        Collection<ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }

    public Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    /** Makes the item entity of a dropped stack (caught by an active capture) without adding it to the level. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // dropAround and includeThrowerName are ignored: the stack starts 1.3 above the player
        // with no motion, while Minecraft throws it forward or, with dropAround, in a random
        // direction.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        if (capturedDrops != null) {
            capturedDrops.add(item);
        }
        return item;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || health <= 0) {
            return false;
        }
        // Takes the full amount, unlike Minecraft, which first applies armour and invulnerability
        // time.
        health -= amount;
        if (health <= 0) {
            die(source);
        }
        return true;
    }

    /** Posts the death; unless cancelled, whatever is still in the inventory drops where the player died. */
    public void die(DamageSource source) {
        if (LivingDeathEvent.BUS.post(new LivingDeathEvent(this, source))) {
            // Sets health to 1 on a cancelled death, while Minecraft's die just returns and leaves
            // health as it was.
            health = 1F;
            return;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemEntity dropped = drop(inventory.removeItemNoUpdate(slot), true, false);
            if (dropped != null) {
                level().addFreshEntity(dropped);
            }
        }
        discard();
    }

    /**
     * Always deals 4 damage, while Minecraft derives it from the attack attribute and the held
     * item.
     */
    public void attack(Entity target) {
        if (level() instanceof ServerLevel server) {
            target.hurtServer(server, server.damageSources().playerAttack(this), 4F);
        }
    }

    public boolean interactOn(Entity target) {
        return target.interact(this);
    }

    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }
}
