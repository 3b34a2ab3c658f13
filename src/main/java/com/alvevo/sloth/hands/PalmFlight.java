/*
 * Steers a flight heading for each tick. The heading x, y, z is kept as a unit vector whose pitch
 * is held within ±50 degrees, and speed runs from 0 up to TOP_SPEED. Callers build it from the
 * first look direction and then call step once per tick with the current look and whether to
 * brake. step changes the speed first, then turns the heading toward the look through spherical
 * interpolation. The turn is capped by a rate that falls as speed rises, and bumped cuts the
 * speed.
 */
package com.alvevo.sloth.hands;

/**
 * A flight heading that turns toward the look direction by a limited angle each tick, with a speed that ramps up
 * to {@link #TOP_SPEED} and brakes down to rest.
 */
public final class PalmFlight {
    public static final double TOP_SPEED = 0.55D;
    /** The time to reach {@link #TOP_SPEED} from rest. */
    private static final int RISE_TICKS = 20;
    /**
     * Ticks to brake from TOP_SPEED to rest, taking 0.055 off the speed each braking step.
     */
    private static final int BRAKE_TICKS = 10;
    /** Degrees the heading may turn per tick at rest and at top speed: the faster it goes, the slower it turns. */
    private static final double TURN_SLOW = 9.0D;
    /**
     * The limit is interpolated between the two by speed, so at half of TOP_SPEED it is 6.75
     * degrees.
     */
    private static final double TURN_FAST = 4.5D;
    /** Steepest pitch the heading may take. */
    private static final double MOST_PITCH = Math.toRadians(50.0D);

    /**
     * With y and z, a unit vector that always starts from clampPitch.
     */
    public double x;
    public double y;
    public double z;
    /**
     * Starts at 0 and stays within 0 and TOP_SPEED.
     */
    public double speed;

    public PalmFlight(final double lookX, final double lookY, final double lookZ) {
        final double[] start = clampPitch(lookX, lookY, lookZ);
        this.x = start[0];
        this.y = start[1];
        this.z = start[2];
    }

    public void step(final double lookX, final double lookY, final double lookZ, final boolean braking) {
        // Rising adds 0.0275 per tick, reaching 0.55 after 20 ticks, and braking takes 0.055 off.
        // The speed changes even on ticks when the heading does not turn.
        this.speed = braking
                ? Math.max(0.0D, this.speed - TOP_SPEED / BRAKE_TICKS)
                : Math.min(TOP_SPEED, this.speed + TOP_SPEED / RISE_TICKS);
        final double[] want = clampPitch(lookX, lookY, lookZ);
        // The dot product is clamped to [-1, 1] because rounding could push it past 1 and make
        // acos return NaN.
        final double cos = Math.max(-1.0D, Math.min(1.0D, this.x * want[0] + this.y * want[1] + this.z * want[2]));
        final double angle = Math.acos(cos);
        final double most = Math.toRadians(TURN_SLOW + (TURN_FAST - TURN_SLOW) * this.speed / TOP_SPEED);
        if (angle < 1.0E-5D) return;
        // t is the share of the gap turned this tick. At rest the limit is 9 degrees, so a 30
        // degree gap gives t = 0.3. Gaps smaller than the limit give t = 1 and land right on the
        // look.
        final double t = Math.min(1.0D, most / angle);
        // Dead opposite has no axis to turn about, so take one: round in the horizontal plane.
        if (angle > Math.PI - 1.0E-3D) {
            // Turns about the vertical axis by the full limit. y is unchanged, and the vector
            // stays a unit vector.
            final double nx = this.x * Math.cos(most) - this.z * Math.sin(most);
            final double nz = this.x * Math.sin(most) + this.z * Math.cos(most);
            this.x = nx;
            this.z = nz;
            return;
        }
        final double sin = Math.sin(angle);
        // These are the spherical interpolation weights between the current heading and want.
        final double a = Math.sin((1.0D - t) * angle) / sin;
        final double b = Math.sin(t * angle) / sin;
        final double nx = a * this.x + b * want[0];
        final double ny = a * this.y + b * want[1];
        final double nz = a * this.z + b * want[2];
        // The result is normalized again so rounding errors do not build up over many ticks.
        final double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        this.x = nx / length;
        this.y = ny / length;
        this.z = nz / length;
    }

    /**
     * Slows the flight when it hits something.
     */
    public void bumped() {
        // A bump at top speed leaves 0.385. A lower speed also lets the heading turn faster.
        this.speed *= 0.7D;
    }

    private static double[] clampPitch(final double x, final double y, final double z) {
        final double flat = Math.sqrt(x * x + z * z);
        // A look straight up or down has no horizontal direction, so +z is used, pitched ±50
        // degrees to match the look's sign.
        if (flat < 1.0E-5D) return new double[] {0.0D, Math.sin(Math.copySign(MOST_PITCH, y)), Math.cos(MOST_PITCH)};
        // The pitch is clamped, so an 80 degree look comes out at 50 degrees, and the three values
        // form a unit vector.
        final double pitch = Math.max(-MOST_PITCH, Math.min(MOST_PITCH, Math.atan2(y, flat)));
        final double c = Math.cos(pitch);
        return new double[] {(x / flat) * c, Math.sin(pitch), (z / flat) * c};
    }
}
