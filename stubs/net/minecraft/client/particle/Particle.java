/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a client-side particle that ages until its
 * lifetime runs out.
 */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected boolean f_107219_;
    protected boolean f_107220_;
    protected int f_107224_;
    /**
     * Fixed at 20 ticks, while Minecraft's constructor picks a random lifetime.
     */
    protected int f_107225_ = 20;
    protected float f_107226_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        m_107264_(x, y, z);
        f_107209_ = x;
        f_107210_ = y;
        f_107211_ = z;
    }

    /** tick */
    public void m_5989_() {
        // Unlike Minecraft's tick, nothing moves the particle: there is no velocity, gravity or
        // friction.
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) m_107274_();
    }

    /** render */
    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** remove */
    public void m_107274_() {
        f_107220_ = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !f_107220_;
    }

    /** setPos */
    public void m_107264_(double x, double y, double z) {
        f_107212_ = x;
        f_107213_ = y;
        f_107214_ = z;
    }

    public boolean shouldCull() {
        return true;
    }
}
