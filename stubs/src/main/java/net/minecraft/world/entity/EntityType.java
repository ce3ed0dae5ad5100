// Stand-in for Minecraft's EntityType: makes entities of one kind, and makes saved entities from their "id".
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;

    private EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public static Identifier getKey(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** The entity registered under the tag's id, loaded from the tag; empty when the id is unknown or loading fails. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            return Optional.empty();
        }
        try {
            Entity entity = type.create(level);
            entity.load(tag);
            return Optional.of(entity);
        } catch (RuntimeException failure) {
            LogManager.getLogger().warn("Could not load entity {}", id, failure);
            return Optional.empty();
        }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is ignored in this stub, unlike Minecraft, which keeps it in the built
         * type.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public EntityType<T> build() {
            return new EntityType<>(factory);
        }
    }
}
