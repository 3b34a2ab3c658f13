/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the buffers of the glowing outline, drawn in
 * one colour (which is not kept, as nothing is drawn).
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource outlines = MultiBufferSource.m_109898_(new BufferBuilder(256));

    OutlineBufferSource() {
    }

    /** setColor */
    public void m_109929_(int r, int g, int b, int a) {
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return outlines.m_6299_(type);
    }
}
