/*
 * Runs one volley job for the hand pool. start takes up to four hands in alternating sides and
 * sends a client effect toward the mark. Each tick then steers the flying hands in the going list
 * toward the mark. A hand that makes contact is handed to strike, and hitGrip lets only the first
 * one become the grip. The grip carries the mark until it is released, and the tick's last step
 * returns every other hand. onHandLost keeps going and grip in step when the pool takes a hand
 * back.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * WATCH volley: up to four hands fly at a mark. The first to reach it
 * grips and holds the mark for a while; the others strike and are
 * released. Everything goes back to the pool once the mark is dead,
 * out of range, or the flight time runs out.
 */
public final class WatchVolleyJob extends HandJob {

    private static final int HANDS = 4;
    /**
     * Since the test is age > FLIGHT_MOST, hands fly through tick 24 and are recalled on tick 25.
     */
    private static final int FLIGHT_MOST = 24;     // 1.2 s, then recall
    private static final int HOLD = 20;            // gripping-phase ticks
    private static final double SPEED = 1.5;       // blocks/tick flight
    private static final double CONTACT = 1.3;     // tip within this = strike

    private final LivingEntity mark;
    private final List<Hands.Hand> going = new ArrayList<>();
    private Hands.Hand grip;
    private int age;
    private int held;
    private boolean hitGrip;

    public WatchVolleyJob(LivingEntity mark) {
        this.mark = mark;
    }

    @Override
    public Priority priority() { return Priority.WATCH; }

    @Override
    public int minimum() { return 0; }

    @Override
    public boolean done() {
        // The age guard keeps the job from reporting done on its first ticks, even when no hands
        // were taken.
        return age > 2 && hands.isEmpty();
    }

    @Override
    public void start(HandPool pool, ServerPlayer owner, long tick) {
        for (int i = 0; i < HANDS; i++) {
            // The side argument alternates 1, -1, 1, -1; a null take ends the loop, so the volley
            // flies with however many hands the pool had.
            Hands.Hand h = pool.take(owner, this, i % 2 == 0 ? 1 : -1);
            if (h == null) {
                break;
            }
            h.state = Hands.BARRAGE;
            h.pose = 1;
            h.size = 0.95f;
            going.add(h);
        }
        SlothNetwork.sendFx(owner, SlothNetwork.FX_VOLLEY,
                owner.m_20182_().m_82520_(0.0, 1.4, 0.0),
                (float) (mark.m_20185_() - owner.m_20185_()),
                (float) (mark.m_20189_() - owner.m_20189_()));
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer owner, Hands.Hand hand) {
        going.remove(hand);
        if (hand == grip) {
            grip = null;
        }
    }

    @Override
    public void tick(HandPool pool, ServerPlayer owner, long tick) {
        age++;
        boolean gone = !mark.m_6084_()
                || mark.m_20280_(owner) > 24.0 * 24.0;
        // Aim at 60 % of the mark's height.
        Vec3 markPos = mark.m_20182_().m_82520_(0.0, mark.m_20206_() * 0.6, 0.0);
        // Each removal is followed by i--, so the hand that shifts into slot i is not skipped.
        for (int i = 0; i < going.size(); i++) {
            Hands.Hand h = going.get(i);
            if (gone || age > FLIGHT_MOST) {
                pool.give(this, h);
                going.remove(i--);
                continue;
            }
            // Spread the hands to either side of the sight line.
            Vec3 toMark = markPos.m_82546_(h.pos);
            double dist = toMark.m_82553_();
            // (-z, 0, x) is the horizontal perpendicular of the sight line.
            Vec3 side = new Vec3(-toMark.f_82481_, 0.0, toMark.f_82479_);
            // With four hands the factor (i - 1.5) gives -1.5, -0.5, 0.5 and 1.5. At dist 10 the
            // scale is min(1.5, 1.5), so offsets run from -2.25 to 2.25. A hand straight above or
            // below the mark gets no offset, which avoids normalising a zero vector.
            side = side.m_82556_() < 1.0E-6 ? Vec3.f_82478_
                    : side.m_82541_().m_82490_(
                    (i - (going.size() - 1) / 2.0) * Math.min(SPEED, dist * 0.15));
            // Contact distance grows with half the mark's width so marks
            // of any size can be struck.
            double contact = CONTACT + mark.m_20205_() * 0.5;
            // For a mark 0.6 wide, contact is 1.3 + 0.3 = 1.6.
            if (dist < contact) {
                // Removing the hand from going before strike means the final loop returns it,
                // unless strike made it the grip.
                going.remove(i--);
                strike(owner, h);
                continue;
            }
            Vec3 aim = markPos.m_82549_(side);
            // Cap the step length to SPEED; within SPEED, go straight to aim.
            Vec3 step = aim.m_82546_(h.pos);
            // A step of 1.0 lands on aim; a step of 5.0 moves only 1.5 along it.
            if (step.m_82553_() <= SPEED) {
                pool.place(h, aim, HandMotion.Profile.PLANT, 0.0);
            } else {
                pool.place(h, h.pos.m_82549_(step.m_82541_().m_82490_(SPEED)),
                        HandMotion.Profile.PLANT, 0.0);
            }
        }
        // Held grip: carry the mark for HOLD ticks, then release.
        if (grip != null) {
            held++;
            grip.pose = 2;
            pool.place(grip, markPos, HandMotion.Profile.FOLLOW, 0.0);
            Reach.carry(mark, grip);
            // The grip lives outside going, so it can outlast the flight limit and is released
            // only by HOLD or by gone.
            if (held >= HOLD || gone) {
                // The held id is cleared before the grip returns to the pool.
                grip.heldId = -1;
                pool.give(this, grip);
                grip = null;
            }
        }
        // Return any hand that is neither flying nor gripping.
        for (Hands.Hand h : new ArrayList<>(hands)) {
            if (h != grip && !going.contains(h)) {
                pool.give(this, h);
            }
        }
    }

    private void strike(ServerPlayer owner, Hands.Hand hand) {
        // Reset the mark's hurt cooldown so every hand in the volley lands.
        mark.f_19802_ = 0;
        // hitGrip is never reset, so a job grips at most once, even after the grip is released.
        if (!hitGrip) {
            hitGrip = true;
            grip = hand;
            hand.heldId = mark.m_19879_();
            hand.struggle = 0;
            mark.m_6469_(SlothDamage.by(owner.m_9236_(), owner), Hands.damage(owner,
                    Strike.barrageHit() * 1.4f));
            Strike.boom(owner, mark.m_20182_(), 0.7f, 0.8f);
        } else {
            mark.m_6469_(SlothDamage.by(owner.m_9236_(), owner), Hands.damage(owner,
                    Strike.barrageHit() * 0.4f));
        }
    }
}
