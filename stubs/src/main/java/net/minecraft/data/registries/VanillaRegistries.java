// Stand-in for Minecraft's VanillaRegistries: the data-driven vanilla entries (enchantments, paintings, biomes)
// the mod names, as a lookup.
package net.minecraft.data.registries;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.datafix.fixes.BiomeFix;
import net.minecraft.util.datafix.fixes.CavesAndCliffsRenames;

public final class VanillaRegistries {
    private static final Map<Identifier, Set<String>> DATA = Map.of(
            Registries.ENCHANTMENT.identifier(), Set.of("minecraft:sweeping_edge", "minecraft:sharpness"),
            Registries.PAINTING_VARIANT.identifier(), Set.of("minecraft:kebab", "minecraft:aztec"),
            Registries.BIOME.identifier(), biomes());

    private VanillaRegistries() {
    }

    /** Current biome names: the targets of the renames plus a few that never changed. */
    private static Set<String> biomes() {
        Set<String> names = new HashSet<>(Set.of("minecraft:plains", "minecraft:nether_wastes", "minecraft:warm_ocean"));
        names.addAll(CavesAndCliffsRenames.RENAMES.values());
        for (String name : BiomeFix.BIOMES.values()) {
            if (!CavesAndCliffsRenames.RENAMES.containsKey(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public static boolean holds(Identifier registry) {
        return DATA.containsKey(registry);
    }

    public static boolean contains(Identifier registry, Identifier id) {
        return DATA.getOrDefault(registry, Set.of()).contains(id.toString());
    }

    public static HolderLookup.Provider createLookup() {
        return new HolderLookup.Provider() {
            @Override
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
                if (!holds(registry.identifier())) {
                    throw new IllegalStateException("No vanilla data for " + registry.identifier());
                }
                // Holders here exist only for the listed names and carry a null value, whereas
                // Minecraft's lookup holds every vanilla entry with its bootstrapped value.
                return key -> contains(registry.identifier(), key.identifier())
                        ? Optional.of(new Holder.Reference<>(key, null)) : Optional.empty();
            }
        };
    }
}
