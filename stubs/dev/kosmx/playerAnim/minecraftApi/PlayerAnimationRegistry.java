/*
 * Stand-in for playerAnimator (not served): the emotes under assets/<namespace>/player_animation/,
 * by namespace and emote name, read on first use.
 */
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PlayerAnimationRegistry {
    private static Map<ResourceLocation, KeyframeAnimation> animations;

    private PlayerAnimationRegistry() {
    }

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        // Loaded once, on the first lookup, and kept; playerAnimator reloads its emotes on each
        // resource reload instead.
        if (animations == null) animations = load();
        return animations.get(id);
    }

    private static Map<ResourceLocation, KeyframeAnimation> load() {
        Map<ResourceLocation, KeyframeAnimation> found = new HashMap<>();
        ResourceManager.ASSETS.m_214159_("player_animation", ".json").forEach((file, resource) -> {
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject emote = json.getAsJsonObject("emote");
                int end = emote.get("endTick").getAsInt();
                KeyframeAnimation animation = new KeyframeAnimation(number(emote, "beginTick", 0), end,
                        number(emote, "stopTick", end), emote.has("isLoop") && emote.get("isLoop").getAsBoolean(),
                        number(emote, "returnTick", 0));
                ResourceLocation id = ResourceLocation.m_135820_(
                        file.m_135827_() + ":" + json.get("name").getAsString().toLowerCase(Locale.ROOT));
                if (id != null) found.put(id, animation);
            } catch (IOException broken) {
                // An unreadable file stops the whole load here; playerAnimator logs the error and
                // goes on with the other files.
                throw new UncheckedIOException(broken);
            }
        });
        return found;
    }

    private static int number(JsonObject emote, String key, int fallback) {
        return emote.has(key) ? emote.get(key).getAsInt() : fallback;
    }
}
