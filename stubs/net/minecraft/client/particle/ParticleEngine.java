/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): keeps the live particles, ticks them and
 * draws them batched by render type.
 */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> added = new ArrayList<>();

    public ParticleEngine() {
    }

    /** add */
    public void m_107344_(Particle particle) {
        added.add(particle);
    }

    // Host entry: called each client tick; a particle added since the last tick joins after it.
    public void tick() {
        particles.removeIf(particle -> {
            particle.m_5989_();
            return !particle.m_107276_();
        });
        particles.addAll(added);
        added.clear();
    }

    // Host entry: called each frame.
    public void render(Camera camera, float partialTick) {
        Map<ParticleRenderType, List<Particle>> batches = new LinkedHashMap<>();
        for (Particle particle : particles) {
            batches.computeIfAbsent(particle.m_7556_(), type -> new ArrayList<>()).add(particle);
        }
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        batches.forEach((type, batch) -> {
            type.m_6505_(builder, Minecraft.m_91087_().m_91097_());
            for (Particle particle : batch) particle.m_5744_(builder, camera, partialTick);
            type.m_6294_(tesselator);
        });
    }
}
