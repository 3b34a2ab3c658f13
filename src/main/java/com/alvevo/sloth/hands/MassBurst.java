/*
 * Spawns server-side particle bursts at a point: mark makes a small fixed puff, and stomp adds a
 * debris burst coloured by the block just below, with count and spread scaled by scale. Strong
 * stomps also send a named "hit" effect to the player through FxNetwork, its strength scaled the
 * same way.
 */
package com.alvevo.sloth.hands;

import com.alvevo.authcore.world.FxNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MassBurst {

    private MassBurst() {}

    public static void mark(ServerPlayer player, Vec3 at) {
        // Particles are only sent from a ServerLevel; on any other level the call does nothing.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 14, 0.7, 0.05, 0.7, 0.01);
    }

    public static void stomp(ServerPlayer player, Vec3 at, float scale) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Samples 0.3 below the point, so the debris takes the colour of the ground being stood
        // on.
        BlockPos under = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.3, at.f_82481_);
        BlockState ground = level.m_8055_(under);
        if (!ground.m_60795_()) {
            // Debris count and horizontal spread grow with scale: scale 0.5 gives 20 particles
            // spread 0.55 each way.
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, (int) (40 * scale),
                    1.1 * scale, 0.15, 1.1 * scale, 0.35);
        }
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                (int) (22 * scale), 0.6 * scale, 0.2, 0.6 * scale, 0.12);

        // Weak stomps below 0.5 only spawn particles and send no network effect.
        if (scale >= 0.5f) {
            FxNetwork.sendNamedTo(player, "hit", at, new float[]{0.6f * scale});
        }
    }
}
