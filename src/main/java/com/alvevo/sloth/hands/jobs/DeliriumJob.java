/*
 * Runs a timed flurry around a rooted bearer. start takes up to four hands on alternating sides.
 * Each tick, every hand whose lash has expired picks a new target, either the nearest creature or
 * a random point around the bearer, and keeps it for 5 to 10 ticks. afterMove resolves contacts:
 * projectiles near a hand are returned or removed, creatures near a hand are struck and pushed
 * outward, and every moving foreign projectile in range pulls the closest hand toward it. The job
 * ends after LIFE ticks or on stop, and end charges a cost scaled by how long it ran.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.api.BladeCut;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Strike;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * DELIRIUM — four hands lash wildly around the rooted user, striking nearby creatures and
 * knocking away projectiles that come close.
 */
public final class DeliriumJob extends HandJob implements Charged {

    /**
     * A lash lasts LASH_MIN plus 0 to LASH_MORE − 1 extra ticks, that is 5 to 10.
     */
    private static final int HANDS = 4;
    private static final int LIFE = 110;
    private static final int LASH_MIN = 5;
    private static final int LASH_MORE = 6;
    private static final double RADIUS = 5.0;

    private int age;
    private boolean stopped;
    /**
     * lash holds each hand's target point and until holds the age at which it picks again. A
     * missing entry means the hand picks on the next tick.
     */
    private final Map<Hands.Hand, Vec3> lash = new HashMap<>();
    private final Map<Hands.Hand, Integer> until = new HashMap<>();

    @Override public Priority priority() { return Priority.ATTACK; }
    @Override public int minimum() { return 0; }
    @Override public boolean done() { return stopped || age >= LIFE; }
    @Override public boolean charging() { return false; }
    @Override public void held(ServerPlayer bearer, int ticks) {}
    @Override public int release(ServerPlayer bearer) { return 0; }
    /**
     * Reports the hands actually obtained, which can be fewer than four.
     */
    @Override public int count() { return hands.size(); }
    @Override public int cap() { return HANDS; }

    public void stop(ServerPlayer bearer) {
        // Only sets the flag; the job ends through done.
        stopped = true;
    }

    @Override
    public void start(HandPool pool, ServerPlayer bearer, long now) {
        for (int i = 0; i < HANDS; i++) {
            // Even indices ask for side 1 and odd ones for −1. If the pool runs dry, the loop
            // stops and the job works with fewer hands. mirrored is set from the side actually
            // given.
            Hands.Hand hand = pool.take(bearer, this, i % 2 == 0 ? 1 : -1);
            if (hand == null) break;
            hand.state = Hands.BARRAGE;
            hand.pose = 8;
            hand.size = 1.15f;
            hand.mirrored = Hands.sideOf(hand) < 0;
        }
        SlothNetwork.sendPose(bearer, "sloth_delirium");
        SlothNetwork.sendFx(bearer, SlothNetwork.FX_DELIRIUM,
            bearer.m_20182_().m_82520_(0, 1.2, 0), (float) RADIUS, (float) LIFE);
        bearer.m_9236_().m_5594_(null, bearer.m_20183_(), SoundEvents.f_215769_,
            SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    @Override
    public void end(HandPool pool, ServerPlayer bearer, EndReason why) {
        SlothNetwork.sendPose(bearer, "");
        // The cost fraction is 0.4 + 0.6·min(1, age/LIFE), so stopping at tick 55 costs 0.7 and
        // running to the end costs 1.0.
        SlothAuthority.spentWhole(bearer, Faces.Strike.DELIRIUM,
            0.4 + 0.6 * Math.min(1.0, age / (double) LIFE));
    }

    @Override
    public void tick(HandPool pool, ServerPlayer bearer, long now) {
        age++;
        // Heavy slowness lasting 3 ticks is renewed every tick, so it fades soon after the job
        // ends.
        bearer.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 3, 9, false, false, false));
        // Root the bearer: no horizontal motion and no rising.
        bearer.m_20334_(0, Math.min(0, bearer.m_20184_().f_82480_), 0);
        bearer.f_19864_ = true;

        Vec3 centre = bearer.m_20182_().m_82520_(0, 1.2, 0);
        for (Hands.Hand hand : hands) {
            Integer end = until.get(hand);
            if (end == null || age >= end) {
                LivingEntity near = nearest(bearer, centre);
                Vec3 to;
                // With a creature in range, 60% of picks aim at 0.6 of its height. Otherwise the
                // hand picks a point 2 to 5 blocks out sideways and −0.8 to +2.2 blocks vertically
                // from the centre.
                if (near != null && bearer.m_217043_().m_188501_() < 0.6f) {
                    to = near.m_20182_().m_82520_(0, near.m_20206_() * 0.6, 0);
                } else {
                    double a = bearer.m_217043_().m_188500_() * Math.PI * 2.0;
                    double r = 2.0 + bearer.m_217043_().m_188500_() * 3.0;
                    to = centre.m_82520_(Math.cos(a) * r, -0.8 + bearer.m_217043_().m_188500_() * 3.0, Math.sin(a) * r);
                }
                lash.put(hand, to);
                until.put(hand, age + LASH_MIN + bearer.m_217043_().m_188503_(LASH_MORE));
                hand.pose = 4;
            }
            pool.place(hand, lash.get(hand), HandMotion.Profile.SNAP, 0);
        }
    }

    @Override
    public void afterMove(HandPool pool, ServerPlayer bearer, long now) {
        Vec3 centre = bearer.m_20182_().m_82520_(0, 1.2, 0);
        // Every contact deals half of barrageHit, routed through Hands.damage.
        float blow = Hands.damage(bearer, Strike.barrageHit() * 0.5f);

        for (Hands.Hand hand : hands) {
            for (Entity thing : bearer.m_9236_().m_45933_(bearer,
                    new AABB(hand.pos, hand.pos).m_82400_(1.3))) {
                if (thing instanceof Projectile shot && shot.m_19749_() != bearer) {
                    // Send the projectile back if possible, otherwise remove it.
                    if (!BladeCut.sendBack(shot, bearer)) shot.m_146870_();
                    bearer.m_9236_().m_5594_(null, shot.m_20183_(), SoundEvents.f_12346_,
                        SoundSource.PLAYERS, 0.8f, 0.7f);
                } else if (thing instanceof LivingEntity victim && victim.f_19802_ <= 10) {
                    victim.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer), blow);
                    Vec3 out = victim.m_20182_().m_82546_(bearer.m_20182_()).m_82542_(1, 0, 1);
                    // A victim standing exactly at the bearer's position is pushed along the
                    // bearer's look direction instead.
                    out = out.m_82556_() < 0.0001 ? bearer.m_20154_() : out.m_82541_();
                    victim.m_20256_(victim.m_20184_().m_82549_(out.m_82490_(1.1)).m_82520_(0, 0.35, 0));
                    victim.f_19864_ = true;
                }
            }
        }

        // Send the nearest hand after each moving projectile in range.
        for (Projectile shot : bearer.m_9236_().m_45976_(Projectile.class,
                new AABB(centre, centre).m_82400_(RADIUS))) {
            if (shot.m_19749_() == bearer) continue;
            // Projectiles slower than 0.2 blocks per tick (squared speed 0.04) are left alone.
            if (shot.m_20184_().m_82556_() < 0.04) continue;
            Hands.Hand best = null;
            double closest = Double.MAX_VALUE;
            for (Hands.Hand hand : hands) {
                double d = hand.pos.m_82557_(shot.m_20182_());
                if (d < closest) {
                    closest = d;
                    best = hand;
                }
            }
            if (best != null) {
                // The closest hand aims one tick ahead along the projectile's velocity and picks
                // again 2 ticks later. A later projectile in the same loop can take over that
                // hand.
                lash.put(best, shot.m_20182_().m_82549_(shot.m_20184_()));
                until.put(best, age + 2);
            }
        }
    }

    private static LivingEntity nearest(ServerPlayer bearer, Vec3 centre) {
        LivingEntity best = null;
        // Starting at RADIUS² limits the pick to creatures within a true RADIUS of the centre,
        // excluding the box corners.
        double closest = RADIUS * RADIUS;
        for (LivingEntity candidate : bearer.m_9236_().m_45976_(LivingEntity.class,
                new AABB(centre, centre).m_82400_(RADIUS))) {
            if (candidate == bearer) continue;
            double d = candidate.m_20238_(centre);
            if (d < closest) {
                closest = d;
                best = candidate;
            }
        }
        return best;
    }
}
