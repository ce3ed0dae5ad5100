// Stand-in for Minecraft's Registry: ids mapped both ways to entries.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    boolean containsKey(Identifier id);

    T getValue(Identifier id);

    Identifier getKey(T value);

    Set<Identifier> keySet();

    Optional<Holder<T>> getHolder(Identifier id);
}
