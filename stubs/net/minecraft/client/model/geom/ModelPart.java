/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one posable part of an entity model; it
 * holds no cubes, so rendering draws nothing.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1;
    public float f_233554_ = 1;
    public float f_233555_ = 1;
    public boolean f_104207_;
    private final float initialX;
    private final float initialY;
    private final float initialZ;

    /**
     * Takes only a starting position, unlike Minecraft's ModelPart, which is built from cubes and
     * child parts and so has something to render.
     */
    public ModelPart(float x, float y, float z) {
        initialX = x;
        initialY = y;
        initialZ = z;
        m_104227_(x, y, z);
    }

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    /** setRotation */
    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        m_171327_(other.f_104203_, other.f_104204_, other.f_104205_);
        m_104227_(other.f_104200_, other.f_104201_, other.f_104202_);
    }

    /** resetPose */
    public void m_233569_() {
        m_104227_(initialX, initialY, initialZ);
        m_171327_(0, 0, 0);
        f_233553_ = f_233554_ = f_233555_ = 1;
    }

    /** render */
    public void m_104301_(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
    }
}
