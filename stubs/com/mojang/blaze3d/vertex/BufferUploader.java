/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): hands finished buffers to the GPU, here
 * nowhere; the last one drawn is kept for a reader.
 */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private BufferUploader() {
    }

    // Stand-in reader: the last buffer drawn.
    public static BufferBuilder.RenderedBuffer last;

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        last = buffer;
    }
}
