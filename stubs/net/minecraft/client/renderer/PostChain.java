/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a post-processing chain read from its json,
 * whose passes keep their programs' uniforms; processing draws nothing.
 */
package net.minecraft.client.renderer;

import com.alvevo.sloth.mixin.PostChainAccessor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

// The host applies no mixin, so the chain implements the mod's accessor itself.
public class PostChain implements AutoCloseable, PostChainAccessor {
    /**
     * Only each pass's program name and uniform values are read; the target list and each pass's
     * input and output targets, which the real chain loads, are ignored here.
     */
    private final List<PostPass> passes = new ArrayList<>();
    private final String name;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation id)
            throws IOException, JsonSyntaxException {
        name = id.toString();
        Resource file = resources.m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        try (Reader reader = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (!json.has("passes")) return;
            for (JsonElement element : json.getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                PostPass made = new PostPass(resources, pass.get("name").getAsString());
                if (pass.has("uniforms")) {
                    for (JsonElement uniform : pass.getAsJsonArray("uniforms")) {
                        JsonObject u = uniform.getAsJsonObject();
                        made.m_110074_().setFromChain(u.get("name").getAsString(), floats(u));
                    }
                }
                passes.add(made);
            }
        } catch (IllegalStateException | NullPointerException | UnsupportedOperationException bad) {
            throw new JsonSyntaxException("Malformed post chain " + name, bad);
        }
    }

    static float[] floats(JsonObject uniform) {
        if (!uniform.has("values")) return new float[0];
        List<JsonElement> values = uniform.getAsJsonArray("values").asList();
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i).getAsFloat();
        return out;
    }

    @Override
    public List<PostPass> reauthsloth$passes() {
        return passes;
    }

    /** resize: nothing is drawn, so the size is not kept. */
    public void m_110025_(int width, int height) {
    }

    /** process */
    public void m_110023_(float partialTick) {
    }

    /**
     * Unlike the real chain, which closes its render targets and passes, this stub releases
     * nothing.
     */
    @Override
    public void close() {
    }
}
