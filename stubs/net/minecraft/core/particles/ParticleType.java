/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a kind of particle.
 */
package net.minecraft.core.particles;

public class ParticleType implements ParticleOptions {
}
