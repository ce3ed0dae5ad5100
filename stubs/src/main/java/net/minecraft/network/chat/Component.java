// Stand-in for Minecraft's chat Component: a literal text or a translation key with arguments, resolved through I18n.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

public final class Component {
    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args.clone());
    }

    /** The text shown: a translation resolves its key (arguments that are components resolve too). */
    public String getString() {
        if (key == null) {
            return text;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        return I18n.get(key, resolved);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component that && Objects.equals(text, that.text) && Objects.equals(key, that.key)
                && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return getString();
    }
}
