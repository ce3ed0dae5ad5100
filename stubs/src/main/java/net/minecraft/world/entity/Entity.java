// Stand-in for Minecraft's Entity: an id, a UUID, a position in a level, ticking, damage and its saved tag.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private boolean invulnerable;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int chunkX() {
        return (int) Math.floor(x) >> 4;
    }

    public int chunkZ() {
        return (int) Math.floor(z) >> 4;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    /** Moves the entity, into another level when one is given. */
    public void teleportTo(Level target, double x, double y, double z) {
        if (target != level) {
            level.getEntities().remove(this);
            level = target;
            target.addFreshEntity(this);
        }
        setPos(x, y, z);
    }

    public void tick() {
        tickCount++;
        if (y < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** A player uses this entity; true when something happened. */
    public boolean interact(Player player) {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    /**
     * Gives the entity type's registry id as literal text, unlike Minecraft, which gives the
     * custom name or else the type's translated name.
     */
    public Component getName() {
        return Component.literal(String.valueOf(EntityType.getKey(type)));
    }

    public Component getDisplayName() {
        return getName();
    }

    /**
     * Always false in this stub, unlike Minecraft, which shows the name when a custom name is set
     * and marked visible.
     */
    public boolean shouldShowName() {
        return false;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack.copy());
        level.addFreshEntity(item);
        return item;
    }

    /** The whole saved tag, "id" included. */
    public CompoundTag saveWithId() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(EntityType.getKey(type)));
        saveWithoutId(tag);
        return tag;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        addAdditionalSaveData(output);
        CompoundTag additional = output.buildResult();
        for (String key : additional.keySet()) {
            tag.put(key, additional.get(key));
        }
        // Only the subclass data, Pos, UUID and a true Invulnerable flag are saved here, unlike
        // Minecraft, which also saves motion, rotation, fire, air and other shared fields.
        ListTag position = new ListTag();
        position.add(DoubleTag.valueOf(x));
        position.add(DoubleTag.valueOf(y));
        position.add(DoubleTag.valueOf(z));
        tag.put("Pos", position);
        tag.store("UUID", UUIDUtil.CODEC, uuid);
        if (invulnerable) {
            tag.putBoolean("Invulnerable", true);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag position = tag.getListOrEmpty("Pos");
        if (position.size() == 3) {
            setPos(position.getDoubleOr(0, 0), position.getDoubleOr(1, 0), position.getDoubleOr(2, 0));
        }
        tag.read("UUID", UUIDUtil.CODEC).ifPresent(value -> uuid = value);
        invulnerable = tag.getBooleanOr("Invulnerable", false);
        readAdditionalSaveData(TagValueInput.create(tag));
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }
}
