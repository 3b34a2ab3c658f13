/*
 * Places the parts of a standing figure relative to its feet, and picks which part a look ray
 * points at. Every placement scales fixed offsets, written for a height of 1.8, by the figure's
 * height, and orients them by the horizontal direction from the feet toward a given point, using
 * up for height and a sideways "left" vector for width. point gives each part's marker, root gives
 * where it attaches, and wrist gives the end of an arm stretched straight out. picked tests
 * markers against a cone around the look ray, and camera pulls a viewpoint in toward the chest.
 */
package com.alvevo.sloth;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/**
 * Pose math for a standing figure: where its parts sit relative to its feet
 * when facing a given point, scaled by its height, and which part a look ray
 * points at. World-space in, world-space out, no Minecraft types beyond Vec3.
 */
public final class DissectionPose {
    private DissectionPose() {
    }

    /**
     * The parts that can be picked.
     */
    public static final Ragdoll.Part[] MARKED = {Ragdoll.Part.HEAD, Ragdoll.Part.LEFT_ARM, Ragdoll.Part.RIGHT_ARM, Ragdoll.Part.LEFT_LEG, Ragdoll.Part.RIGHT_LEG};
    /**
     * Pick cone, degrees off the look ray.
     */
    public static final double PICK_DEG = 12.0;
    /**
     * Height the part offsets are laid out for.
     */
    private static final double EYE_HEIGHT = 1.8;
    /**
     * Farthest the inspection camera sits from the chest.
     */
    public static final double CAMERA_CLOSE = 1.4;

    /**
     * The way flattened onto the horizontal and normalized; straight up or
     * down falls back to +Z.
     */
    public static Vec3 flat(Vec3 way) {
        Vec3 flat = new Vec3(way.f_82479_, 0.0, way.f_82481_);
        // The threshold is on the squared length, so any direction within about 0.001 of vertical
        // gets the fixed +Z fallback.
        return flat.m_82556_() < 1e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /**
     * World position of a part's marker for a figure standing at feet and
     * facing towards.
     */
    public static Vec3 point(Vec3 feet, double height, Vec3 towards, Ragdoll.Part part) {
        // For example, a figure of height 0.9 gets s 0.5, which puts its head marker at 0.875
        // above the feet.
        double s = height / EYE_HEIGHT;
        Vec3 facing = flat(towards.m_82546_(feet));
        // left is facing turned a quarter turn in the horizontal plane, so facing +Z gives +X;
        // negative multiples of it give the right side.
        Vec3 left = new Vec3(facing.f_82481_, 0.0, -facing.f_82479_);
        return switch (part) {
            case TORSO -> feet.m_82520_(0.0, 1.125 * s, 0.0);
            case HEAD -> feet.m_82520_(0.0, 1.75 * s, 0.0);
            // Along the arm, from the shoulder outward, the root is 0.3125 out, the marker 0.5625
            // and the wrist 0.9375, all at the same shoulder height.
            case LEFT_ARM -> feet.m_82549_(left.m_82490_(0.5625 * s)).m_82520_(0.0, 1.375 * s, 0.0);
            case RIGHT_ARM -> feet.m_82549_(left.m_82490_(-0.5625 * s)).m_82520_(0.0, 1.375 * s, 0.0);
            case LEFT_LEG -> feet.m_82549_(left.m_82490_(0.119 * s)).m_82520_(0.0, 0.375 * s, 0.0);
            case RIGHT_LEG -> feet.m_82549_(left.m_82490_(-0.119 * s)).m_82520_(0.0, 0.375 * s, 0.0);
        };
    }

    /**
     * Where each part attaches to the body, for the same figure.
     */
    public static Vec3 root(Vec3 feet, double height, Vec3 towards, Ragdoll.Part part) {
        double s = height / EYE_HEIGHT;
        Vec3 facing = flat(towards.m_82546_(feet));
        Vec3 left = new Vec3(facing.f_82481_, 0.0, -facing.f_82479_);
        return switch (part) {
            case TORSO -> feet.m_82520_(0.0, 1.125 * s, 0.0);
            // The head attaches 0.25 below its marker, and the legs attach at 0.72, above their
            // markers at 0.375.
            case HEAD -> feet.m_82520_(0.0, 1.5 * s, 0.0);
            case LEFT_ARM -> feet.m_82549_(left.m_82490_(0.3125 * s)).m_82520_(0.0, 1.375 * s, 0.0);
            case RIGHT_ARM -> feet.m_82549_(left.m_82490_(-0.3125 * s)).m_82520_(0.0, 1.375 * s, 0.0);
            case LEFT_LEG -> feet.m_82549_(left.m_82490_(0.119 * s)).m_82520_(0.0, 0.72 * s, 0.0);
            case RIGHT_LEG -> feet.m_82549_(left.m_82490_(-0.119 * s)).m_82520_(0.0, 0.72 * s, 0.0);
        };
    }

    /**
     * The hand of one side, with the arm held straight out sideways.
     */
    public static Vec3 wrist(Vec3 feet, double height, Vec3 towards, boolean leftSide) {
        double s = height / EYE_HEIGHT;
        Vec3 facing = flat(towards.m_82546_(feet));
        Vec3 left = new Vec3(facing.f_82481_, 0.0, -facing.f_82479_);
        // For example, at height 1.8 facing +Z, the left wrist sits 0.9375 along +X and 1.375
        // above the feet.
        return feet.m_82549_(left.m_82490_((leftSide ? 1 : -1) * 0.9375 * s)).m_82520_(0.0, 1.375 * s, 0.0);
    }

    /**
     * The camera during the inspection: the eyes, pulled in toward the chest
     * to at most CAMERA_CLOSE away from it.
     */
    public static Vec3 camera(Vec3 eyes, Vec3 feet, double height) {
        // The chest is taken as 62 percent of the height above the feet.
        Vec3 chest = feet.m_82520_(0.0, height * 0.62, 0.0);
        Vec3 way = eyes.m_82546_(chest);
        double far = way.m_82553_();
        // The eyes keep their direction from the chest: eyes 2.8 from the chest are scaled by 0.5
        // to sit 1.4 away, and eyes already within 1.4 are returned unchanged.
        return far <= CAMERA_CLOSE ? eyes : chest.m_82549_(way.m_82490_(CAMERA_CLOSE / far));
    }

    /**
     * Which not-yet-gone part the look ray points at most closely inside the
     * pick cone, or null.
     */
    public static Ragdoll.Part picked(Vec3 eye, Vec3 look, Vec3 feet, double height, Vec3 towards, Predicate<Ragdoll.Part> gone) {
        Ragdoll.Part best = null;
        // Starting the running best at the cone's edge means a part is chosen only when its cosine
        // is larger, that is, when it lies strictly inside 12 degrees. The torso is not in MARKED,
        // so it is never picked.
        double bestCos = Math.cos(Math.toRadians(PICK_DEG));
        Vec3 dir = look.m_82541_();
        for (Ragdoll.Part part : MARKED) {
            if (gone.test(part)) {
                continue;
            }
            Vec3 to = point(feet, height, towards, part).m_82546_(eye);
            // A marker at the eye itself has no direction to compare, so it is skipped.
            if (to.m_82556_() < 1e-6) {
                continue;
            }
            double cos = to.m_82541_().m_82526_(dir);
            if (cos > bestCos) {
                bestCos = cos;
                best = part;
            }
        }
        return best;
    }
}
