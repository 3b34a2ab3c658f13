/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the frame's buffer sources.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

    public RenderBuffers() {
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    /** outlineBufferSource */
    public OutlineBufferSource m_110109_() {
        return outlineBufferSource;
    }
}
