// Stand-in for Minecraft's Level: one dimension's entities and the few blocks anything placed, ticked together.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Level {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /**
     * Gives -64 for every dimension, while Minecraft takes it from the dimension type, where the
     * Nether and the End start at 0.
     */
    public int getMinY() {
        return -64;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Returns true even when the entity was already present, while Minecraft's server refuses an
     * entity whose UUID is already in the level and returns false.
     */
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public void tick() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Places a block (null clears it). */
    public void setBlock(int x, int y, int z, Block block) {
        if (block == null) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), block);
        }
    }

    public Block getBlock(int x, int y, int z) {
        return blocks.get(List.of(x, y, z));
    }

    public boolean isWaterAt(int x, int y, int z) {
        Block block = getBlock(x, y, z);
        return block != null && block == ForgeRegistries.BLOCKS.getValue(Identifier.withDefaultNamespace("water"));
    }

    public boolean isSolidAt(int x, int y, int z) {
        return getBlock(x, y, z) != null && !isWaterAt(x, y, z);
    }
}
