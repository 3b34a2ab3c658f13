/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): hands finished buffers to the GPU, here
 * nowhere.
 */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private BufferUploader() {
    }

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
