/*
 * Moves a hand one tick toward a target according to a motion profile. Each chasing profile passes
 * its own rate and speed to HandChase, and PLANT sets the position directly.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * How a hand gets from where it is to where a job wants it, by motion
 * profile; the chase math lives in HandChase.
 */
public final class HandMotion {

    /**
     * These are rates passed to HandChase.chase, and only FLY also passes a nonzero speed; the
     * other chasing profiles pass 0.
     */
    private static final double SNAP_RATE = 2.2;
    private static final double FOLLOW_RATE = 1.0;
    /** Slower, heavier chase. */
    private static final double HEAVY_RATE = 0.45;
    /** Chase rate and speed for flying hands. */
    private static final double FLY_RATE = 0.8;
    private static final double FLY_SPEED = 1.1;

    /** The motion profiles a placement can ask for. */
    public enum Profile { SNAP, FOLLOW, SWAY, HEAVY, PLANT, TRAVEL, FLY }

    /** Put the hand down at once. */
    public static void put(Hands.Hand hand, Vec3 at) {
        hand.pos = at;
    }

    /** Move the hand for one tick toward its target, by profile. */
    public static void move(Hands.Hand hand, Vec3 to, Profile profile, long now) {
        switch (profile) {
            case SNAP -> HandChase.chase(hand, to, now, SNAP_RATE, 0);
            case FOLLOW -> HandChase.chase(hand, to, now, FOLLOW_RATE, 0);
            case HEAVY -> HandChase.chase(hand, to, now, HEAVY_RATE, 0);
            case SWAY -> HandChase.sway(hand, to, now);
            case FLY -> HandChase.chase(hand, to, now, FLY_RATE, FLY_SPEED);
            case TRAVEL -> HandChase.travel(hand, to, now);
            // Planting sets the position outright and zeroes every velocity component, so no
            // leftover motion carries into the next chase.
            case PLANT -> { put(hand, to); Arrays.fill(hand.vel, 0); }
            // Every profile has a case, and the default leaves the hand as it is.
            default -> { }
        }
    }

    private HandMotion() {
    }
}
