// Stand-in for Forge's GameData: every registry by name, the registry events, and a save's registry snapshot
// checked against the registries (MissingMappingsEvent for ids they lack; remaps and ignores applied).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.apache.logging.log4j.LogManager;

public final class GameData {
    private static final Map<Identifier, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();
    /** Registry names as 1.12 saves wrote them. */
    private static final Map<String, String> OLD_NAMES = Map.of("minecraft:items", "minecraft:item",
            "minecraft:blocks", "minecraft:block", "minecraft:entities", "minecraft:entity_type",
            "minecraft:soundevents", "minecraft:sound_event", "minecraft:enchantments", "minecraft:enchantment",
            "minecraft:potions", "minecraft:potion", "minecraft:biomes", "minecraft:worldgen/biome");

    private GameData() {
    }

    static <T> ForgeRegistry<T> add(ForgeRegistry<T> registry) {
        REGISTRIES.put(registry.key().identifier(), registry);
        return registry;
    }

    static <T> ForgeRegistry<T> create(ResourceKey<Registry<T>> key) {
        return add(new ForgeRegistry<>(key));
    }

    public static void postRegistryEvents() {
        ForgeRegistries.init();
        NewRegistryEvent.BUS.post(new NewRegistryEvent());
        for (ForgeRegistry<?> registry : new ArrayList<>(REGISTRIES.values())) {
            // Registries get their event in creation order, so items come before blocks, whereas
            // Forge posts blocks before items.
            RegisterEvent.BUS.post(new RegisterEvent(registry));
        }
    }

    /** Checks a saved snapshot (registry name -> {ids: [{K: id, V: number}]}); throws when an id stays unresolved. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void applySnapshot(CompoundTag registries) {
        ForgeRegistries.init();
        Map<Identifier, List<MissingMappingsEvent.Mapping<?>>> missing = new LinkedHashMap<>();
        for (String saved : registries.keySet()) {
            Identifier name = Identifier.parse(OLD_NAMES.getOrDefault(saved, saved));
            ForgeRegistry<?> registry = REGISTRIES.get(name);
            if (registry == null && !VanillaRegistries.holds(name)) {
                LogManager.getLogger().warn("Saved registry {} is unknown; its ids are not checked", saved);
                continue;
            }
            ListTag ids = registries.getCompoundOrEmpty(saved).getListOrEmpty("ids");
            for (Tag entry : ids) {
                // Only the saved id K is checked; the number V is never read, whereas Forge
                // restores the saved numeric ids.
                Identifier id = Identifier.parse(((CompoundTag) entry).getStringOr("K", ""));
                if (registry != null ? !registry.containsKey(id) : !VanillaRegistries.contains(name, id)) {
                    missing.computeIfAbsent(name, key -> new ArrayList<>()).add(new MissingMappingsEvent.Mapping<>(id));
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        MissingMappingsEvent.BUS.post(new MissingMappingsEvent(missing));
        List<Identifier> unresolved = new ArrayList<>();
        for (Map.Entry<Identifier, List<MissingMappingsEvent.Mapping<?>>> registry : missing.entrySet()) {
            for (MissingMappingsEvent.Mapping<?> mapping : registry.getValue()) {
                ForgeRegistry target = REGISTRIES.get(registry.getKey());
                if (mapping.action == MissingMappingsEvent.Action.REMAP) {
                    target.alias(mapping.getKey(), mapping.target);
                } else if (mapping.action == MissingMappingsEvent.Action.DEFAULT) {
                    unresolved.add(mapping.getKey());
                }
                LogManager.getLogger().info("Missing {} {}: {}", registry.getKey(), mapping.getKey(),
                        mapping.action == MissingMappingsEvent.Action.REMAP ? "remapped to " + target.getKey(mapping.target)
                                : mapping.action == MissingMappingsEvent.Action.IGNORE ? "ignored" : "unhandled");
            }
        }
        if (!unresolved.isEmpty()) {
            throw new IllegalStateException("The world names registry entries that are missing: " + unresolved);
        }
    }
}
