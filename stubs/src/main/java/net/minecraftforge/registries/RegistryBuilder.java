// Stand-in for Forge's RegistryBuilder: describes a registry a mod creates.
package net.minecraftforge.registries;

import net.minecraft.resources.Identifier;

public final class RegistryBuilder<T> {
    Identifier name;

    public RegistryBuilder<T> setName(Identifier name) {
        this.name = name;
        return this;
    }

    /**
     * Range ignored; Forge confines numeric ids to it.
     */
    public RegistryBuilder<T> setIDRange(int min, int max) {
        return this;
    }

    public RegistryBuilder<T> disableSaving() {
        return this;
    }

    public RegistryBuilder<T> disableSync() {
        return this;
    }
}
