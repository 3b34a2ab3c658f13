/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): how fast a body's legs swing.
 */
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** update: eases the speed toward target by factor, and swings on. */
    public void m_267566_(float target, float factor) {
        speed += (target - speed) * factor;
        position += speed;
    }

    /** speed */
    public float m_267731_() {
        return speed;
    }
}
