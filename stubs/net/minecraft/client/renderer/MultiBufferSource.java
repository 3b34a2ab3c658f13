/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): hands out a vertex buffer per render type.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        private RenderType last;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // One shared builder: asking for another type ends the batch of the one before.
            if (type != last) {
                m_109911_();
                builder.m_166779_(type.mode, type.format);
                last = type;
            }
            return builder;
        }

        /** endBatch */
        public void m_109911_() {
            if (last != null) BufferUploader.m_231202_(builder.m_231175_());
            last = null;
        }
    }
}
