/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one pass of a post chain, running one
 * program.
 */
package net.minecraft.client.renderer;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public class PostPass {
    private final String name;
    private final EffectInstance effect;

    public PostPass(ResourceManager resources, String name) throws IOException {
        this.name = name;
        this.effect = new EffectInstance(resources, name);
    }

    public String getName() {
        return name;
    }

    /** getEffect */
    public EffectInstance m_110074_() {
        return effect;
    }
}
