// Stand-in for Minecraft's net.minecraft.util.LenientJsonParser: parses one lenient JSON document.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public final class LenientJsonParser {
    private LenientJsonParser() {
    }

    /** Empty input, malformed input and trailing data all throw JsonSyntaxException. */
    public static JsonElement parse(String text) {
        if (text.isBlank()) throw new JsonSyntaxException("Empty JSON input");
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.LENIENT);
        try {
            JsonElement element = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new JsonSyntaxException("Trailing data after JSON value");
            return element;
        } catch (JsonSyntaxException invalid) {
            throw invalid;
        } catch (JsonParseException | IOException invalid) {
            throw new JsonSyntaxException(invalid.getMessage(), invalid);
        }
    }
}
