/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the current language, always en_us, read
 * from every assets/<namespace>/lang/en_us.json on the class path the first time a key is looked up.
 */
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    /** %d and %f (with an optional index, width or precision) become %s, as when Minecraft loads a lang file */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static final Language INSTANCE = new Language();

    private volatile Map<String, String> table;

    private Language() {
    }

    /** getInstance */
    public static Language m_128107_() {
        return INSTANCE;
    }

    /** getOrDefault: the translation, or the key itself when there is none */
    public String m_6834_(String key) {
        return table().getOrDefault(key, key);
    }

    private Map<String, String> table() {
        Map<String, String> loaded = table;
        if (loaded == null) {
            synchronized (this) {
                if (table == null) table = load();
                loaded = table;
            }
        }
        return loaded;
    }

    private static Map<String, String> load() {
        Map<String, String> loaded = new HashMap<>();
        ResourceManager.ASSETS.m_214159_("lang", "en_us.json").forEach((id, resource) -> {
            if (!id.m_135815_().equals("lang/en_us.json")) return;
            try (Reader in = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    String text = entry.getValue().getAsString();
                    loaded.put(entry.getKey(), NUMBER_FORMAT.matcher(text).replaceAll("%$1s"));
                }
            } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException bad) {
                LOGGER.warn("Skipping language file {}: {}", id, bad.toString());
            }
        });
        return Map.copyOf(loaded);
    }
}
