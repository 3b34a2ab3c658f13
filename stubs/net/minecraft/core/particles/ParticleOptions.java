/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a particle to show; the stand-in host
 * shows none.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
