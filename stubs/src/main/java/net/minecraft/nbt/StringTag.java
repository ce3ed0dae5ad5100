// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an immutable NBT string (type 8).
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value, "value");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return quoteAndEscape(value);
    }

    /** SNBT-style double-quoted text with backslash escapes. */
    public static String quoteAndEscape(String text) {
        // Always uses double quotes; Minecraft uses single quotes when the text's first quote is a
        // double one.
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }
}
