// Stand-in for Minecraft's ClientLanguage: translations from assets/<ns>/lang/<code>.json on the classpath (en_us under the chosen code).
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.locale.Language;

public class ClientLanguage extends Language {
    private final String code;
    private final Map<String, Map<String, String>> byNamespace = new HashMap<>();

    public ClientLanguage(String code) { this.code = code; }

    /** Looks the key up in the lang files of each namespace named by one of its dot-separated parts. */
    @Override public String getOrDefault(String key, String fallback) {
        // Minecraft merges every namespace's lang files into one table, so a key resolves in
        // whichever namespace defines it; here a key whose parts name no namespace holding it
        // falls back.
        for (String ns : key.split("\\.")) {
            String text = lang(ns).get(key);
            if (text != null) return text;
        }
        return fallback;
    }

    @Override public boolean has(String key) { return getOrDefault(key, null) != null; }

    private synchronized Map<String, String> lang(String ns) {
        return byNamespace.computeIfAbsent(ns, n -> {
            Map<String, String> map = new HashMap<>();
            if (n.matches("[a-z0-9_.-]+")) {
                load(map, n, "en_us");
                if (!code.equals("en_us")) load(map, n, code);
            }
            return map;
        });
    }

    private static void load(Map<String, String> map, String ns, String code) {
        String path = "/assets/" + ns + "/lang/" + code + ".json";
        try (InputStream in = ClientLanguage.class.getResourceAsStream(path)) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception e) {
            throw new IllegalStateException("Bad lang file " + path, e);
        }
    }
}
