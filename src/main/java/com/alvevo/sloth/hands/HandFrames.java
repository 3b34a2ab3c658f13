/*
 * Turns a formation's {right, up, forward} slot into a world position. The slot is hung at the
 * eyes, using either the flattened gaze or the body's yaw as forward. Both frames share the same
 * helper.
 */
package com.alvevo.sloth.hands;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The two frames a formation can hang from — used by formations and by the gestures that
 *  pull hands into view. */
public final class HandFrames {

    private HandFrames() {}

    /** A frame from the level part of the gaze; a straight-up or straight-down gaze falls back to +Z. */
    public static Vec3 look(ServerPlayer bearer, double[] rel, int fist) {
        // The vertical part of the gaze is dropped before normalising, so the frame always stays
        // level.
        Vec3 f = bearer.m_20154_().m_82542_(1.0, 0.0, 1.0);
        f = f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
        return from(bearer.m_146892_(), f, rel, fist);
    }

    /** A frame from the body's yaw, hung at the eyes. */
    public static Vec3 body(ServerPlayer bearer, double[] rel, int fist) {
        // The yaw is converted from degrees to radians, and forward is (-sin, 0, cos) of that
        // angle.
        float rad = bearer.f_20883_ * 0.017453292F;
        Vec3 f = new Vec3(-Mth.m_14031_(rad), 0.0, Mth.m_14089_(rad));  // forward along the body's yaw
        return from(bearer.m_146892_(), f, rel, fist);
    }

    private static Vec3 from(Vec3 o, Vec3 f, double[] rel, int fist) {
        Vec3 r = new Vec3(-f.f_82481_, 0.0, f.f_82479_);                    // right of f
        // fist multiplies the right offset, so a negative fist mirrors the slot to the other side.
        // Up is added straight along world Y.
        return o.m_82549_(r.m_82490_(fist * rel[0])).m_82520_(0.0, rel[1], 0.0).m_82549_(f.m_82490_(rel[2]));
    }
}
