/*
 * Moves a hand toward a goal once per tick, always writing the new position through
 * HandMotion.put. The velocity is kept in hand.vel, and hand.chasedAt records the tick of the last
 * chase. settle and travel both use chase, with different stiffness and an optional cap on each
 * step; sway uses a simpler spring that carries velocity from tick to tick. Every path zeroes the
 * stored velocity when the hand was not chased on the previous tick.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;

import net.minecraft.world.phys.Vec3;

/**
 * The chase springs that move a hand toward a goal: settling into its slot, travelling after a
 * target, and swaying after a moving anchor.
 */
public final class HandChase {
    private HandChase() {}

    /** Most a travelling hand moves in one tick. */
    public static final double FETCH_SPEED = 0.55;
    /** Furthest ahead of a travelling hand that its spring aims in one tick. */
    public static final double TRAVEL_LEAD = 1.71875;
    /** How hard each sway tick pulls toward its new point, and how much of the spin survives. */
    public static final double SWAY_PULL = 0.35, SWAY_DAMP = 0.35;

    /** Spring a hand to its slot; a hand stranded far away snaps there. */
    public static void settle(Hands.Hand hand, Vec3 goal, long tick) {
        chase(hand, goal, tick, Hands.SETTLE_RATE, 0.0);
    }

    /** Pull a fist toward a target that may be moving, at most {@code FETCH_SPEED} per tick. */
    public static void travel(Hands.Hand hand, Vec3 goal, long tick) {
        chase(hand, goal, tick, Hands.TRAVEL_RATE, FETCH_SPEED);
    }

    public static void chase(Hands.Hand hand, Vec3 goal, long tick, double rate, double maxStep) {
        double[] vel = hand.vel;
        // If the hand was not chased on the previous tick, its old velocity is dropped so that a
        // resumed chase does not lurch.
        if (hand.chasedAt != tick - 1) { vel[0] = vel[1] = vel[2] = 0.0; }
        hand.chasedAt = tick;
        double px = hand.pos.f_82479_, py = hand.pos.f_82480_, pz = hand.pos.f_82481_;
        double dx = goal.f_82479_ - px, dy = goal.f_82480_ - py, dz = goal.f_82481_ - pz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Uncapped chases (maxStep 0) snap when stranded this far; capped chases keep flying.
        if (maxStep == 0.0 && dist > 32.0) {
            HandMotion.put(hand, goal);
            vel[0] = vel[1] = vel[2] = 0.0;
            return;
        }
        // Capped chases aim at most TRAVEL_LEAD ahead of the hand.
        double lead = maxStep > 0.0 ? TRAVEL_LEAD : Double.MAX_VALUE;
        // The aim point is clamped to lead. With a distance of 5, a capped chase aims 1.71875
        // along the line and not at the goal itself.
        double reach = dist > lead ? lead / dist : 1.0;
        double nx = damp(px, px + dx * reach, vel, 0, rate);
        double ny = damp(py, py + dy * reach, vel, 1, rate);
        double nz = damp(pz, pz + dz * reach, vel, 2, rate);
        if (maxStep > 0.0) {
            double sx = nx - px, sy = ny - py, sz = nz - pz;
            double moved = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (moved > maxStep) {
                double k = maxStep / moved;
                nx = px + sx * k; ny = py + sy * k; nz = pz + sz * k;
                // The velocity is scaled by the same factor as the step, so the next tick stays in
                // line with the shortened move.
                vel[0] *= k; vel[1] *= k; vel[2] *= k;
            }
        }
        HandMotion.put(hand, new Vec3(nx, ny, nz));
    }

    /** One axis of a critically damped spring, stepped one tick in closed form. */
    public static double damp(double pos, double target, double[] vel, int axis, double rate) {
        // Steps a critically damped spring one tick in closed form. For example, pos 0, target 1,
        // velocity 0 and rate 1 give a new velocity of about 0.368 and a new position of about
        // 0.264.
        double displaced = pos - target;
        double temp = vel[axis] + rate * displaced;
        double decay = Math.exp(-rate);
        vel[axis] = (vel[axis] - rate * temp) * decay;
        return target + (displaced + temp) * decay;
    }

    /**
     * Follow a moving anchor on a damped spring: each tick keeps {@code SWAY_DAMP} of the velocity and
     * adds {@code SWAY_PULL} of the gap. A hand more than 32 blocks off snaps to the anchor.
     */
    public static void sway(Hands.Hand hand, Vec3 goal, long tick) {
        double[] vel = hand.vel;
        if (hand.chasedAt != tick - 1) vel[0] = vel[1] = vel[2] = 0.0;
        hand.chasedAt = tick;
        if (hand.pos.m_82554_(goal) > 32.0) {
            HandMotion.put(hand, goal);
            vel[0] = vel[1] = vel[2] = 0.0;
            return;
        }
        // Each axis keeps 0.35 of its velocity and adds 0.35 of the gap. From rest with a gap of
        // 1, the first step moves 0.35 and the second moves about 0.35 * 0.35 + 0.65 * 0.35 ≈
        // 0.35.
        vel[0] = vel[0] * SWAY_DAMP + (goal.f_82479_ - hand.pos.f_82479_) * SWAY_PULL;
        vel[1] = vel[1] * SWAY_DAMP + (goal.f_82480_ - hand.pos.f_82480_) * SWAY_PULL;
        vel[2] = vel[2] * SWAY_DAMP + (goal.f_82481_ - hand.pos.f_82481_) * SWAY_PULL;
        HandMotion.put(hand, hand.pos.m_82520_(vel[0], vel[1], vel[2]));
    }
}
