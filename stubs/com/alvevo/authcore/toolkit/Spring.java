/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: a damped spring
 * that follows a target value, for smooth motion.
 */
package com.alvevo.authcore.toolkit;

public final class Spring {
    private final float frequency;
    private final float damping;
    private float value;
    private float velocity;

    /** frequency in oscillations a second, damping as a ratio (1 = critical), starting at initial. */
    public Spring(float frequency, float damping, float initial) {
        this.frequency = frequency;
        this.damping = damping;
        this.value = initial;
    }

    /** Moves the spring toward target over dt seconds (semi-implicit Euler); returns the new value. */
    public float update(float target, float dt) {
        float omega = (float) (2 * Math.PI * frequency);
        float accel = omega * omega * (target - value) - 2 * damping * omega * velocity;
        velocity += accel * dt;
        value += velocity * dt;
        return value;
    }

    public float get() {
        return value;
    }
}
