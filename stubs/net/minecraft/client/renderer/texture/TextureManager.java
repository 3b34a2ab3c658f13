/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the textures by id, made on first use.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
    }

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture() {
        });
    }
}
