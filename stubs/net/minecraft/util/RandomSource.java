/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a random number source.
 */
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    /**
     * Backed by java.util.Random here, not Minecraft's own generators.
     */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    public boolean m_188499_() { return random.nextBoolean(); }

    public double m_188500_() { return random.nextDouble(); }

    public float m_188501_() { return random.nextFloat(); }

    public int m_188503_(int bound) { return random.nextInt(bound); }
}
