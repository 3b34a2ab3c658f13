/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a shader uniform that ignores what it is
 * set to; EffectInstance hands it out for names the program does not declare.
 */
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    /** set */
    public void m_5985_(float value) {
    }
}
