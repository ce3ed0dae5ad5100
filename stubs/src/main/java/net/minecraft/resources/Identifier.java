// Stand-in for Minecraft's net.minecraft.resources.Identifier: a namespaced id such as "minecraft:stone".
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Comparator;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final Codec<Identifier> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Identifier> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(text -> {
                Identifier id = tryParse(text);
                return id == null ? DataResult.error(() -> "Not a valid identifier: " + text) : DataResult.success(id);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Identifier input) {
            return DataResult.success(ops.createString(input.toString()));
        }
    };
    /**
     * Namespace first, then path; Minecraft's compareTo compares the path first and the namespace
     * only on a tie, so sort orders can differ.
     */
    private static final Comparator<Identifier> ORDER =
            Comparator.comparing(Identifier::getNamespace).thenComparing(Identifier::getPath);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Throws IllegalArgumentException when either part has characters outside the allowed sets. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + namespace + NAMESPACE_SEPARATOR + path);
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or "path" (and ":path") for the minecraft namespace; throws IllegalArgumentException when invalid. */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + text);
        return id;
    }

    /** Like parse, but null when invalid. */
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int separator = text.indexOf(NAMESPACE_SEPARATOR);
        if (separator < 0) return tryBuild(DEFAULT_NAMESPACE, text);
        String namespace = separator == 0 ? DEFAULT_NAMESPACE : text.substring(0, separator);
        return tryBuild(namespace, text.substring(separator + 1));
    }

    public static Identifier tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null;
    }

    /** Non-empty, of a-z 0-9 _ . - */
    public static boolean isValidNamespace(String namespace) {
        return namespace != null && !namespace.isEmpty() && namespace.chars().allMatch(c -> validChar(c, false));
    }

    /** Non-empty, of a-z 0-9 _ . - / */
    public static boolean isValidPath(String path) {
        // Unlike this stub, Minecraft's check accepts an empty path.
        return path != null && !path.isEmpty() && path.chars().allMatch(c -> validChar(c, true));
    }

    private static boolean validChar(int c, boolean slash) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || slash && c == '/';
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Identifier other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + NAMESPACE_SEPARATOR + path;
    }
}
