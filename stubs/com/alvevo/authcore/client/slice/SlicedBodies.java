/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: bodies drawn
 * pierced, crushed or wrung, for a renderer that is not rebuilt. Nothing is drawn: each call
 * returns false, and no body is wringing.
 */
package com.alvevo.authcore.client.slice;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SlicedBodies {
    private SlicedBodies() {
    }

    /** A hole through body at at along dir. */
    public static boolean pierce(LivingEntity body, Vec3 at, Vec3 dir, float radius, int ticks) {
        return false;
    }

    public static boolean crush(LivingEntity body, float amount, float squash, int ticks, int hold) {
        return false;
    }

    /** As crush; dead: the body stays crushed as a corpse. */
    public static boolean crush(LivingEntity body, float amount, float squash, int ticks, int hold, boolean dead) {
        return false;
    }

    /** Turns the body's segments (head, torso, arms, legs) by degrees, eased over ticks. */
    public static boolean wring(LivingEntity body, float[] degrees, int ticks) {
        return false;
    }

    public static boolean wringing(LivingEntity body) {
        return false;
    }
}
