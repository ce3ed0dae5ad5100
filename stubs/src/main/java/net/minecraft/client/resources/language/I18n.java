// Stand-in for Minecraft's I18n: en_us only, read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class I18n {
    private static final Pattern LANG = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Map<String, String> table;

    private I18n() {
    }

    /** The translation of key formatted with args, or the key itself when no file names it. */
    public static String get(String key, Object... args) {
        String pattern = table().get(key);
        if (pattern == null) {
            return key;
        }
        try {
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (IllegalFormatException bad) {
            // A pattern that String.format rejects comes back unformatted here, while Minecraft's
            // I18n returns it with "Format error: " in front.
            return pattern;
        }
    }

    private static Map<String, String> table() {
        if (table == null) {
            synchronized (I18n.class) {
                if (table == null) {
                    table = load();
                }
            }
        }
        return table;
    }

    private static Map<String, String> load() {
        ClassLoader loader = I18n.class.getClassLoader();
        // minecraft first, so that a mod's file may override a vanilla key.
        TreeSet<String> namespaces = new TreeSet<>((a, b) -> a.equals(b) ? 0 : a.equals("minecraft") ? -1
                : b.equals("minecraft") ? 1 : a.compareTo(b));
        Map<String, String> result = new HashMap<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> children = Files.list(Path.of(root.toURI()))) {
                        children.filter(dir -> Files.isRegularFile(dir.resolve("lang/en_us.json")))
                                .forEach(dir -> namespaces.add(dir.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection connection) {
                    JarFile jar = connection.getJarFile();
                    jar.stream().map(entry -> LANG.matcher(entry.getName())).filter(Matcher::matches)
                            .forEach(match -> namespaces.add(match.group(1)));
                }
            }
            for (String namespace : namespaces) {
                for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            result.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException failure) {
            throw new IllegalStateException("Cannot read the language files", failure);
        }
        return result;
    }
}
