/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the hurt/white overlay coordinates.
 */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 10 << 16;
}
