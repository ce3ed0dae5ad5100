// Stand-in for Forge's ModLoadingContext: the extension points (such as a config screen) each mod registers.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public final class ModLoadingContext {
    private static final Map<String, Map<Class<?>, Supplier<?>>> EXTENSIONS = new HashMap<>();
    private static final ModLoadingContext CONTEXT = new ModLoadingContext();
    static String activeMod;

    public static ModLoadingContext get() {
        return CONTEXT;
    }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> extension) {
        // Filed under the mod being constructed, or under a null id outside construction, where
        // Forge files it on the active mod container.
        EXTENSIONS.computeIfAbsent(activeMod, id -> new HashMap<>()).put(type, extension);
    }

    public static <T> Optional<T> getExtensionPoint(String modId, Class<T> type) {
        Supplier<?> extension = EXTENSIONS.getOrDefault(modId, Map.of()).get(type);
        return extension == null ? Optional.empty() : Optional.of(type.cast(extension.get()));
    }
}
