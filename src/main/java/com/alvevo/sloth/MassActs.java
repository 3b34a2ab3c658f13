/*
 * Computes the mass's pose for each act from keyframe tables, given the act's age in ticks. pose
 * clears the four-slot output, then keys finds the two keys around the age and blends them with
 * the later key's easing, writing an angle in radians and three offsets. The maul adds a chewing
 * pulse after its keys run out and fades to nothing once its given life ends. length tells how
 * many ticks each act lasts.
 */
package com.alvevo.sloth;

import java.util.Arrays;

/**
 * Keyframed poses for the mass's acts, as functions of the act's age in
 * ticks.
 */
public final class MassActs {
    private MassActs() {}

    /**
     * Act ids; any other value has length 0 and a zero pose.
     */
    public static final int NONE = 0, CRUSH = 1, MAUL = 2, LEAP = 3, LAND = 4;

    /** Indices into the pose array. */
    public static final int REAR = 0, LUNGE = 1, DROP = 2, SQUASH = 3;

    /** the crush, in ticks. */
    public static final int CRUSH_WINDUP = 8, CRUSH_HOLD = 3;

    public static final int CRUSH_SLAM = 3, CRUSH_STAY = 6;

    /** the maul, in ticks. */
    public static final int MAUL_WINDUP = 10, MAUL_HOLD = 3, MAUL_STRIKE = 4;

    /**
     * 10 + 3 + 4 = 17, the tick of the maul's strike key.
     */
    public static final int MAUL_HIT = MAUL_WINDUP + MAUL_HOLD + MAUL_STRIKE;

    /**
     * 8 + 3 + 3 = 14, the tick of the crush's slam key.
     */
    public static final int CRUSH_HIT = CRUSH_WINDUP + CRUSH_HOLD + CRUSH_SLAM;

    /**
     * The leap's keys end at tick 16, and its last pose is held until LEAP_LONGEST.
     */
    public static final int LEAP_CROUCH = 6, LEAP_LONGEST = 60;

    /** Easing of a key's approach. */
    private static final int SMOOTH = 0, IN = 1, OUT = 2, BACK = 3;

    // Each key: tick, angle in degrees, three offsets, easing into it.
    private static final float[][] CRUSH_KEYS = {
            {0, 0, 0, 0, 0, SMOOTH},
            {CRUSH_WINDUP, 15, -0.35F, -0.16F, -0.07F, OUT},
            {CRUSH_WINDUP + CRUSH_HOLD, 17, -0.42F, -0.20F, -0.08F, SMOOTH},
            {CRUSH_HIT, -9, 0.50F, 0.28F, 0.20F, IN},
            {17, -5, 0.32F, 0.16F, 0.05F, BACK},
            {20, -3, 0.26F, 0.12F, 0.03F, SMOOTH},
            {29, 0, 0, 0, 0, SMOOTH},
    };

    private static final float[][] MAUL_KEYS = {
            {0, 0, 0, 0, 0, SMOOTH},
            {MAUL_WINDUP, 25, -0.55F, -0.45F, -0.12F, OUT},
            {MAUL_WINDUP + MAUL_HOLD, 27, -0.60F, -0.50F, -0.13F, SMOOTH},
            {MAUL_WINDUP + MAUL_HOLD + MAUL_STRIKE, -11, 0.75F, 0.22F, 0.17F, IN},
            {20, -6, 0.50F, 0.10F, 0.05F, BACK},
    };

    private static final float[][] LEAP_KEYS = {
            {0, 0, 0, 0, 0, SMOOTH},
            {LEAP_CROUCH, -5, -0.10F, 0.38F, 0.24F, OUT},
            {9, 12, 0.15F, -0.12F, -0.20F, BACK},
            {LEAP_CROUCH + 5 + 5, 6, 0.05F, -0.05F, -0.12F, SMOOTH},
    };

    /**
     * Landing starts already crouched instead of from zero, and ends at the leap keys' last tick,
     * 6 + 5 + 5 = 16.
     */
    private static final float[][] LAND_KEYS = {
            {0, -4, 0.10F, 0.30F, 0.26F, SMOOTH},
            {2, -7, 0.15F, 0.42F, 0.36F, OUT},
            {7, 2, 0.00F, -0.08F, -0.08F, SMOOTH},
            {11, -1, 0.00F, 0.04F, 0.04F, SMOOTH},
            {LEAP_KEYS[LEAP_KEYS.length - 1][0], 0, 0, 0, 0, SMOOTH},
    };

    /**
     * The act's length in ticks: the last key of its keys, the maul's
     * given life plus its 10-tick fade, or {@link #LEAP_LONGEST}.
     */
    public static int length(int act, int mauling) {
        return switch (act) {
            // The crush lasts 29 ticks and the landing 16.
            case CRUSH -> (int) CRUSH_KEYS[CRUSH_KEYS.length - 1][0];
            // mauling is the maul's life; the 10 extra ticks cover the fade in pose.
            case MAUL -> mauling + 10;
            case LAND -> (int) LAND_KEYS[LAND_KEYS.length - 1][0];
            case LEAP -> LEAP_LONGEST;
            default -> 0;
        };
    }

    /**
     * Lay the act's pose at {@code age} into {@code into}; zero for
     * everything the act does not set.
     */
    public static void pose(int act, float age, int mauling, float[] into) {
        // The array is cleared first, so an unknown act leaves a zero pose and a reused array
        // carries nothing over.
        Arrays.fill(into, 0);
        switch (act) {
            case CRUSH -> keys(CRUSH_KEYS, age, into);
            case LEAP -> keys(LEAP_KEYS, age, into);
            case LAND -> keys(LAND_KEYS, age, into);
            case MAUL -> {
                // The age is capped at 20, the last key, so the chewing adds onto that key's pose.
                keys(MAUL_KEYS, Math.min(age, 20), into);
                if (age > 20) {
                    // past the keys: a chewing pulse every MAUL_BEAT ticks, growing in over the first beat
                    float since = age - 20;
                    float beat = since % MAUL_BEAT / MAUL_BEAT;
                    // A triangle that rises over the first 30% of a beat and falls over the rest.
                    // Example: age 22.4 gives since 2.4, beat 0.3 and chew 1; smoothing keeps 1,
                    // and the 2.4 / 8 = 0.3 ramp makes it 0.3, adding 0.09 to slot 1.
                    float chew = beat < 0.3F ? beat / 0.3F : 1 - (beat - 0.3F) / 0.7F;
                    chew *= chew * (3 - 2 * chew) * Math.min(1, since / MAUL_BEAT);
                    into[LUNGE] += 0.30F * chew;
                    into[REAR] -= 0.07F * chew;
                    into[SQUASH] += 0.06F * chew;
                }
                // fade out over 10 ticks once the maul's life is over
                if (age > mauling) {
                    // Example: with a life of 30 and age 35, k is 0.5 and smooths to 0.5, so the
                    // pose is halved; from age 40 it is zero.
                    float k = Math.min(1F, (age - mauling) / 10F);
                    k *= k * (3 - 2 * k);
                    for (int i = 0; i < 4; i++) into[i] *= 1 - k;
                }
            }
            default -> {}
        }
    }

    private static void keys(float[][] keys, float t, float[] into) {
        // Before the first key, the first key's pose holds.
        if (t <= keys[0][0]) {
            set(keys[0], into, 1, keys[0]);
            return;
        }
        for (int i = 1; i < keys.length; i++) {
            float[] from = keys[i - 1], to = keys[i];
            if (t <= to[0]) {
                // The 1e-6 floor keeps two keys on the same tick from dividing by zero. Example,
                // crush at age 4: t is 0.5, OUT gives 0.875, so the angle is 13.125 degrees.
                float k = ease((t - from[0]) / Math.max(1e-6F, to[0] - from[0]), (int) to[5]);
                set(from, into, k, to);
                return;
            }
        }
        float[] last = keys[keys.length - 1];
        set(last, into, 1, last);
    }

    private static void set(float[] a, float[] into, float k, float[] b) {
        // The tables keep angles in degrees and convert them here; the offsets move by the same
        // eased k.
        into[0] = (float) Math.toRadians(a[1] + (b[1] - a[1]) * k);
        into[1] = a[2] + (b[2] - a[2]) * k;
        into[2] = a[3] + (b[3] - a[3]) * k;
        into[3] = a[4] + (b[4] - a[4]) * k;
    }

    static float ease(float t, int how) {
        // The input is clamped to 0..1 first, so ages past a key never push the blend beyond it.
        t = Math.max(0, Math.min(1, t));
        return switch (how) {
            case IN -> t * t * t;
            case OUT -> 1 - (1 - t) * (1 - t) * (1 - t);
            case BACK -> {
                float c = 1.9F, u = t - 1;
                // Overshoots before settling: t 0.5 gives 1.1125, while 0 and 1 give 0 and 1.
                yield 1 + (c + 1) * u * u * u + c * u * u;
            }
            // Smoothstep, used for SMOOTH and for any code it does not know.
            default -> t * t * (3 - 2 * t);
        };
    }

    /** The maul's chewing beat, in ticks. */
    public static final int MAUL_BEAT = 8;
}
