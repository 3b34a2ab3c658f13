/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a post-processing program with the uniforms
 * its program json declares (shaders/program/<name>.json, when that file is served).
 */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class EffectInstance {
    private static final AbstractUniform DUMMY = new AbstractUniform();

    private final String name;
    private final boolean served;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(ResourceManager resources, String name) throws IOException {
        this.name = name;
        ResourceLocation at = new ResourceLocation(name);
        Optional<Resource> program = resources.m_213713_(
                new ResourceLocation(at.m_135827_(), "shaders/program/" + at.m_135815_() + ".json"));
        // Vanilla programs (blit, ...) are not served here, so a missing file only means no uniforms.
        served = program.isPresent();
        if (!served) return;
        // Only the uniforms list is read, while Minecraft also loads the vertex and fragment
        // shaders, samplers and blend mode from this file.
        try (Reader reader = new InputStreamReader(program.get().m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
                    JsonObject u = uniform.getAsJsonObject();
                    uniforms.put(u.get("name").getAsString(), new Uniform(PostChain.floats(u)));
                }
            }
        }
    }

    /** safeGetUniform */
    public AbstractUniform m_108960_(String uniform) {
        Uniform found = uniforms.get(uniform);
        return found != null ? found : DUMMY;
    }

    void setFromChain(String uniform, float[] values) throws IOException {
        if (served && !uniforms.containsKey(uniform)) {
            throw new IOException("Uniform '" + uniform + "' does not exist in " + name);
        }
        uniforms.put(uniform, new Uniform(values));
    }
}
