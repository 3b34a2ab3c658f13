/*
 * Sets up and flies a scripted punch for one hand, working entirely through fields on Hands.Hand.
 * aimBlow stores the target, the tick count and a wind-up point beside the target. swing is then
 * called once per tick: it counts strike down, places the hand with blowAt and raises landed on
 * the tick the fist reaches the target. When the count runs out, swing clears the blow and returns
 * the hand to its rest position. striking reports whether the blow is far enough along to count as
 * connecting.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The fist's flight when a blow has to land on a point. */
public final class Blows {

    /** How far above the player's eyes a target must be before the swing comes up from beneath it. */
    public static final double UPWARD_SWING = 2.5;
    /** Share of the swing spent winding up before the arc to the target begins. */
    public static final float REACHED_AT = 0.45f;

    /** Start a blow at {@code target} lasting {@code ticks}, wound up from a random angle. */
    public static void aimBlow(Player player, Hands.Hand hand, Vec3 target, int ticks, double lift) {
        // The orbit is (draw - 0.5) * PI, so a draw in [0, 1) gives an angle from -PI/2 up to just
        // under PI/2.
        aimBlow(player, hand, target, ticks, lift, (player.m_217043_().m_188500_() - 0.5) * Math.PI);
    }

    /** Same swing, around a chosen runway angle (radians) instead of one at random — so blows can scatter. */
    public static void aimBlow(Player player, Hands.Hand hand, Vec3 target, int ticks, double lift, double orbit) {
        // strike counts down from strikeFor, and progress is measured as 1 - strike / strikeFor.
        // landed is cleared here so that swing can raise it again for this blow.
        hand.strikeAt = target;
        hand.strike = ticks;
        hand.strikeFor = ticks;
        hand.landed = false;
        // Only the horizontal direction from the eyes to the target is kept. A target straight
        // above or below the eyes has no such direction, so it falls back to +Z.
        Vec3 f = target.m_82546_(player.m_146892_());
        f = new Vec3(f.f_82479_, 0.0, f.f_82481_);
        f = f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
        // r is the horizontal direction f turned a quarter turn, so it is perpendicular to f.
        Vec3 r = new Vec3(-f.f_82481_, 0.0, f.f_82479_);
        // Swing up from beneath targets well above the eyes, down from above the rest.
        double vertical = target.f_82480_ > player.m_20188_() + UPWARD_SWING ? -lift : lift;
        // With orbit 0 the wind-up point sits lift straight above the target (or below it, for a
        // high target). With orbit PI/2 it sits lift to the side. For example, lift 2 and orbit 0
        // give target + (0, 2, 0).
        Vec3 high = target.m_82520_(0.0, vertical * Math.cos(orbit), 0.0)
                .m_82549_(r.m_82490_(lift * Math.sin(orbit)));
        // The wind-up point is also drawn back toward the player by 0.35 * lift, which is 0.7 when
        // lift is 2.
        hand.swingFrom = high.m_82546_(f.m_82490_(lift * 0.35));
    }

    /** Whether the blow in flight is far enough along to connect. */
    public static boolean striking(Hands.Hand hand) {
        if (hand.strike <= 0) return false;
        float p = 1.0f - (float) hand.strike / Math.max(1, hand.strikeFor);
        // The threshold is 0.45 - 0.1125 = 0.3375. With strikeFor 20, strike 14 gives p = 0.3
        // (false) and strike 13 gives p = 0.35 (true).
        return p >= (REACHED_AT - 0.1125f);
    }

    /** Fly a fist's charge along its arc. Returns whether it swung; spends the charge when done. */
    public static boolean swing(Hands.Hand hand) {
        if (hand.strike <= 0 || hand.strikeAt == null) return false;
        int total = Math.max(1, hand.strikeFor);
        int before = hand.strike;
        hand.strike--;
        float was = 1.0f - (float) before / total;
        float now = 1.0f - (float) hand.strike / total;
        Vec3 high = hand.swingFrom == null ? hand.strikeAt : hand.swingFrom;
        HandMotion.put(hand, blowAt(hand.restPos, high, hand.strikeAt, now));
        // landed is raised only on the one tick where progress crosses 0.62, which is where blowAt
        // reaches the target. With a total of 10, going from strike 4 to 3 moves progress from 0.6
        // to 0.7.
        if (was < Hands.STRUCK_AT && now >= Hands.STRUCK_AT) hand.landed = true;
        if (hand.strike <= 0) {
            hand.strikeAt = null;
            hand.swingFrom = null;
            // Let go at the wrist, not the target.
            HandMotion.put(hand, hand.restPos);
        }
        return true;
    }

    /** Where the fist is at {@code p}: out to the wind-up point, along the arc to the target, then back to rest. */
    public static Vec3 blowAt(Vec3 rest, Vec3 high, Vec3 target, float p) {
        // Progress is split into three phases: up to 0.45 the hand winds up, up to 0.62 it follows
        // the arc, and after that it returns.
        if (p <= REACHED_AT) {
            // Ease out toward the wind-up point.
            float q = p / REACHED_AT;
            float e = 1.0f - q;
            // 1 - (1 - q)^2 eases out, so at q = 0.5 the hand has already covered 0.75 of the way.
            return rest.m_82549_(high.m_82546_(rest).m_82490_(1.0f - e * e));
        }
        if (p <= Hands.STRUCK_AT) {
            return arc(rest, high, target, (p - REACHED_AT) / (Hands.STRUCK_AT - REACHED_AT));
        }
        // Ease back from the target to rest.
        float q = (p - Hands.STRUCK_AT) / (1.0f - Hands.STRUCK_AT);
        // q^2 eases in, so the hand leaves the target slowly and speeds up toward rest.
        return target.m_82549_(rest.m_82546_(target).m_82490_(q * q));
    }

    /** A bowed line from {@code high} to the target, bulging away from {@code rest}. */
    public static Vec3 arc(Vec3 rest, Vec3 high, Vec3 target, float q) {
        Vec3 path = target.m_82546_(high);
        // If the wind-up point and the target coincide, there is no path to bow, and the target is
        // returned.
        if (path.m_82556_() < 1.0e-8) return target;
        Vec3 down = path.m_82541_();
        Vec3 side = high.m_82549_(path.m_82490_(0.5)).m_82546_(rest);
        // Any part of the side vector that lies along the path is removed, so the bulge is
        // perpendicular to the path. If nothing is left, the bulge points straight up.
        side = side.m_82546_(down.m_82490_(side.m_82526_(down)));
        if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
        // The bulge is sin(PI * q) * length * 0.30. It is zero at both ends of the arc and peaks
        // at 0.3 of the path length at q = 0.5.
        return high.m_82549_(path.m_82490_(q))
                .m_82549_(side.m_82541_().m_82490_(Math.sin(Math.PI * q) * path.m_82553_() * 0.30));
    }

    private Blows() {}
}
