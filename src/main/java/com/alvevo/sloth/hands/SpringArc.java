/*
 * Holds the spring arc's numbers as pure math with no state. launch builds the first velocity from
 * a look and a charge. step applies one tick of gravity and drag to a velocity array in place.
 * range runs launch-style velocities through step to estimate how far a throw lands.
 */
package com.alvevo.sloth.hands;

/**
 * The spring arc, as numbers: a launch whose pitch is the look's own held between 15 and 70 degrees, a speed
 * that rises with charge, and gravity with drag applied each tick.
 */
public final class SpringArc {
    /** Slowest launch, at no charge. */
    private static final double SLOWEST = 0.9D;
    /** Launch speed added at full charge. */
    private static final double MORE = 1.3D;
    /** Lowest and highest launch pitch. */
    private static final double LOWEST = Math.toRadians(15.0D);
    /**
     * Highest launch pitch, 70 degrees.
     */
    private static final double HIGHEST = Math.toRadians(70.0D);

    /** Taken from the vertical velocity each tick; {@link #DRAG} then scales the whole velocity. */
    public static final double GRAVITY = 0.08D;
    /**
     * Each tick the whole velocity is multiplied by this factor after gravity is taken off.
     */
    public static final double DRAG = 0.98D;

    private SpringArc() {
    }

    /**
     * The launch velocity for a look direction and a charge.
     *
     * <p>A flat or downward look still launches upward, at the lowest pitch.</p>
     *
     * @param charge 0 at a tap, 1 at full charge
     * @return the launch velocity: x, y, z
     */
    public static double[] launch(final double lookX, final double lookY, final double lookZ, final double charge) {
        // The charge is clamped to [0, 1], so a charge of 0.5 gives a speed of 1.55 and anything
        // above 1 gives 2.2.
        final double speed = SLOWEST + MORE * Math.max(0.0D, Math.min(1.0D, charge));
        final double flat = Math.sqrt((lookX * lookX) + (lookZ * lookZ));
        // The look's own pitch, bounded.
        final double pitch = Math.max(LOWEST, Math.min(HIGHEST, Math.atan2(lookY, flat)));
        // A vertical look has no horizontal direction, so the throw heads along +z.
        final double fx = flat < 1.0E-5D ? 0.0D : lookX / flat;
        final double fz = flat < 1.0E-5D ? 1.0D : lookZ / flat;
        // At no charge with a level look, the result is about 0.869 horizontal and 0.233 up, that
        // is, 0.9 × cos 15° and 0.9 × sin 15°.
        return new double[] {fx * Math.cos(pitch) * speed, Math.sin(pitch) * speed, fz * Math.cos(pitch) * speed};
    }

    /** One step of the flight: gravity pulls the vertical velocity down, and drag slows it all. */
    public static void step(final double[] vel) {
        vel[0] *= DRAG;
        vel[1] = (vel[1] - GRAVITY) * DRAG;
        vel[2] *= DRAG;
    }

    /**
     * Horizontal distance a throw covers before falling back to the height it left from, over at most 400 ticks.
     */
    public static double range(final double[] start) {
        // Works on a copy, so the caller's array is left unchanged.
        final double[] v = start.clone();
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        // The position moves before each step, so the first move uses the launch velocity as
        // given.
        for (int t = 0; t < 400; t++) {
            x += v[0];
            y += v[1];
            z += v[2];
            // The t > 0 check means the first move never stops the loop. A start with no upward
            // speed still makes two moves before stopping.
            if (y <= 0.0D && t > 0) break;
            step(v);
        }
        // Only the horizontal distance is returned, taken at the first tick the height is back at
        // or below 0, or after 400 ticks.
        return Math.sqrt((x * x) + (z * z));
    }
}
