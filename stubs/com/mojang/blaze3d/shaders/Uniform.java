/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a declared shader uniform that keeps its
 * values.
 */
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final float[] values;

    public Uniform(float[] values) {
        this.values = values.length == 0 ? new float[1] : values.clone();
    }

    @Override
    public void m_5985_(float value) {
        values[0] = value;
    }

    // Stand-in reader: the values last set.
    public float[] values() {
        return values.clone();
    }
}
