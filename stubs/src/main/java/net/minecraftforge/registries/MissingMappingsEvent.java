// Stand-in for Forge's MissingMappingsEvent: ids a save names that the registries lack, each to remap or ignore.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class MissingMappingsEvent {
    public static final EventBus<MissingMappingsEvent> BUS = EventBus.create(MissingMappingsEvent.class);
    private final Map<Identifier, List<Mapping<?>>> missing;

    MissingMappingsEvent(Map<Identifier, List<Mapping<?>>> missing) {
        this.missing = missing;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getAllMappings(ResourceKey<? extends Registry<T>> registry) {
        List<Mapping<T>> result = new ArrayList<>();
        for (Mapping<?> mapping : missing.getOrDefault(registry.identifier(), List.of())) {
            result.add((Mapping<T>) mapping);
        }
        return result;
    }

    /**
     * Only three actions here; Forge also offers WARN and FAIL.
     */
    public enum Action {
        DEFAULT,
        IGNORE,
        REMAP
    }

    public static final class Mapping<T> {
        private final Identifier key;
        Action action = Action.DEFAULT;
        T target;

        Mapping(Identifier key) {
            this.key = key;
        }

        public Identifier getKey() {
            return key;
        }

        public void remap(T target) {
            this.action = Action.REMAP;
            this.target = target;
        }

        public void ignore() {
            this.action = Action.IGNORE;
        }
    }
}
