/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): bits of a block.
 */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType type, BlockState state) implements ParticleOptions {
}
