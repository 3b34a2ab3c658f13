/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the view frustum, which here sees
 * everything.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {
    }

    /** isVisible */
    public boolean m_113029_(AABB box) {
        return true;
    }
}
