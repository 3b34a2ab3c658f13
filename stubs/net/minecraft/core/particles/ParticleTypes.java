/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the particle kinds the mod shows, known
 * here by their field only.
 */
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType f_123755_ = new ParticleType();
    public static final ParticleType f_123765_ = new ParticleType();
    public static final ParticleType f_123766_ = new ParticleType();
    public static final ParticleType f_123777_ = new ParticleType();
    public static final ParticleType f_123794_ = new ParticleType();
    public static final ParticleType f_123812_ = new ParticleType();

    private ParticleTypes() {
    }
}
