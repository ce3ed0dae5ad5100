// Stand-in for Forge's IForgeRegistry: a registry mods add entries to.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public interface IForgeRegistry<T> extends Registry<T> {
    void register(Identifier id, T value);
}
