/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: blade cuts. A
 * blade that cuts along a segment reaches every registered handler (cut), and a blade can send a
 * projectile back (sendBack).
 */
package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class BladeCut {
    /** Something hurt by a cut from from to to; returns how many things it cut. */
    @FunctionalInterface
    public interface Handler {
        int cut(Entity by, Vec3 from, Vec3 to, float damage);
    }

    /** A projectile sent back flies this much faster than it came, up to MAX_SPEED blocks a tick. */
    private static final double SPEED_UP = 1.5;
    private static final double MAX_SPEED = 3.0;
    private static final double TOO_SLOW = 0.05;

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private BladeCut() {
    }

    public static void register(Handler handler) {
        HANDLERS.add(handler);
    }

    /** A cut by by along the segment; the total every handler reports cut. */
    public static int cut(Entity by, Vec3 from, Vec3 to, float damage) {
        int total = 0;
        for (Handler handler : HANDLERS) total += handler.cut(by, from, to, damage);
        return total;
    }

    /** Sends the shot back faster, at its old owner (else straight back), now owned by by; false if it cannot. */
    public static boolean sendBack(Projectile shot, Entity by) {
        double speed = shot.m_20184_().m_82553_();
        if (shot.m_213877_() || speed < TOO_SLOW) return false;
        Entity shooter = shot.m_19749_();
        Vec3 heading = shooter != null && shooter != by && shooter.m_6084_() && shooter.m_9236_() == shot.m_9236_()
                ? shooter.m_20182_().m_82520_(0, shooter.m_20206_() * 0.5, 0).m_82546_(shot.m_20182_()).m_82541_()
                : shot.m_20184_().m_82490_(-1.0 / speed);
        Vec3 motion = heading.m_82490_(Math.min(MAX_SPEED, speed * SPEED_UP));
        shot.m_20256_(motion);
        shot.m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        shot.m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, Math.sqrt(motion.m_165925_()))));
        shot.m_5602_(by);
        return true;
    }
}
