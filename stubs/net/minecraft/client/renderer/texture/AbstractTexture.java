/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a texture and its filter settings.
 */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    protected boolean blur;
    protected boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
