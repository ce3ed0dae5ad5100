// Stand-in for Forge's registry implementation: ids and entries both ways, plus aliases from remapped old ids.
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ForgeRegistry<T> implements IForgeRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<Identifier, T> entries = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Map<Identifier, Identifier> aliases = new HashMap<>();

    ForgeRegistry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<Registry<T>> key() {
        return key;
    }

    @Override
    public void register(Identifier id, T value) {
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        }
        entries.put(id, value);
        ids.put(value, id);
    }

    /** Old ids that a missing mapping remapped resolve to their target from then on. */
    void alias(Identifier old, T target) {
        aliases.put(old, getKey(target));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return entries.containsKey(id);
    }

    @Override
    public T getValue(Identifier id) {
        // An unknown id gives null here, whereas Forge's defaulted registries, such as items, give
        // their default entry.
        T value = entries.get(id);
        return value != null || !aliases.containsKey(id) ? value : entries.get(aliases.get(id));
    }

    @Override
    public Identifier getKey(T value) {
        return ids.get(value);
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    @Override
    public Optional<Holder<T>> getHolder(Identifier id) {
        T value = getValue(id);
        // A new holder is built on each call, whereas the game's registries hand out one reference
        // per entry.
        return value == null ? Optional.empty()
                : Optional.of(new Holder.Reference<>(ResourceKey.create(key, getKey(value)), value));
    }
}
