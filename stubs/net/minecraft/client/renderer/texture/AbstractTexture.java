/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a texture; its filter settings are not kept,
 * as nothing is drawn.
 */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
    }
}
