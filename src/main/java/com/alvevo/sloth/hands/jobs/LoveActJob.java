/*
 * Runs a charged grab-and-crush attack with two stages, split by the first call to release().
 * While charging, held() keeps updating charge and gather() pulls hands from the pool up to a
 * count that grows with holding time, arranging them in wings behind the bearer. release() aims
 * each hand at a mark ahead; each tick afterwards, tick() steers the flights and turns a flight
 * that reaches its mark into a coil on a Crush shared by every hand that caught that same body.
 * squeeze() lifts and holds each caught body, places the coils on its limbs, and ends it through
 * crush() or a key-press struggle that press() feeds from outside. The static CRUSHED map lets
 * press() find a victim's crush without a job instance, and finish() must run for every crush so
 * its entry and the client prompt are cleared.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.api.TouchEvent;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Reach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Charged throw: while held, hands gather behind the bearer; on release they
 * fly at foes ahead, coil around a caught body's limbs, lift it and crush it.
 * A caught player gets a key-press struggle instead of the fixed crush.
 */
public final class LoveActJob extends HandJob implements Charged {
    /** Crush damage against mobs. */
    public static final float MOB_DAMAGE = 15f;
    /** Crush damage against a player who wins the struggle. */
    public static final float PLAYER_DAMAGE = 10f;
    /** Ticks of holding per extra hand. */
    private static final int GROW = 2;
    /**
     * charge rises linearly with holding and reaches 1.0 after 60 ticks.
     */
    private static final int FULL_AFTER = 60;
    /** Ticks a thrown hand flies before it gives up. */
    private static final int FLIGHT_MOST = 40;
    /**
     * Timeline of a crush, counted in squeeze() calls: the lift ends at 14, other victims are
     * crushed at 34, and at 44 the hold is marked over.
     */
    private static final int LIFT_TICKS = 14;
    private static final int CRUSH_AT = 34;
    private static final int HOLD_TICKS = 44;
    /**
     * Height above the catch point that the victim is raised to.
     */
    private static final double LIFT = 4.5;
    /**
     * Catch distance before half the mark's width is added.
     */
    private static final double CATCH = 1.3;
    /** Correct key presses a player needs to survive the struggle. */
    private static final int PROMPTS = 4;
    /** Ticks a player has for each key press. */
    private static final int WINDOW = 16;

    // Limb indices used to place coiling hands on the victim's body.
    public static final int RIGHT_ARM = 0;
    public static final int LEFT_ARM = 1;
    public static final int RIGHT_LEG = 2;
    public static final int LEFT_LEG = 3;
    public static final int NECK = 4;
    public static final int WAIST = 5;
    /**
     * Number of limb slots; coils are dealt out over them with a modulo.
     */
    public static final int LIMBS = 6;

    /** World-space {start, end} of a limb on a body of the given size, yaw and position. */
    public static Vec3[] limb(Vec3 feet, float bodyYaw, float width, float height, int limb) {
        // Offsets and heights are written for a body 0.6 wide and 1.8 tall and scaled by the real
        // size. For that size the right arm sits 0.375 to the side and runs from 1.375 down to
        // 0.72; side is taken perpendicular to the yaw.
        double s = height / 1.8, w = width / 0.6;
        double a = Math.toRadians(bodyYaw);
        Vec3 side = new Vec3(-Math.cos(a), 0, -Math.sin(a));
        double off = switch (limb) {
            case RIGHT_ARM -> 0.375 * w; case LEFT_ARM -> -0.375 * w;
            case RIGHT_LEG -> 0.119 * w; case LEFT_LEG -> -0.119 * w;
            default -> 0.0;
        };
        double fromY = switch (limb) {
            case RIGHT_ARM, LEFT_ARM -> 1.375; case RIGHT_LEG, LEFT_LEG -> 0.72;
            case NECK -> 1.3; default -> 0.78;
        };
        double toY = switch (limb) {
            case RIGHT_ARM, LEFT_ARM -> 0.72; case RIGHT_LEG, LEFT_LEG -> 0.06;
            case NECK -> 1.62; default -> 1.32;
        };
        Vec3 root = feet.m_82549_(side.m_82490_(off));
        return new Vec3[]{root.m_82520_(0, fromY * s, 0), root.m_82520_(0, toY * s, 0)};
    }

    /** Body part index the wring effect uses for a limb. */
    public static int wringPart(int limb) {
        return switch (limb) { case RIGHT_ARM -> 3; case LEFT_ARM -> 2;
            case RIGHT_LEG -> 5; case LEFT_LEG -> 4; case NECK -> 0; default -> 1; };
    }

    private final Map<Hands.Hand, Flight> flights = new HashMap<>();
    private final List<Crush> crushes = new ArrayList<>();
    /** Every live crush, keyed by victim, so key presses can find theirs. */
    private static final Map<UUID, Crush> CRUSHED = new HashMap<>();

    /**
     * Never below 2, both here and in cap(int).
     */
    private int cap;
    private int held;
    private int age;
    private boolean thrown;
    private double charge;

    private static final class Flight {
        final LivingEntity mark; // null when thrown at nothing
        Vec3 way;
        int age;
        Flight(LivingEntity mark, Vec3 way) { this.mark = mark; this.way = way; }
    }

    private static final class Crush {
        final LivingEntity victim;
        final List<Hands.Hand> coils = new ArrayList<>();
        final double floor; // height the victim was caught at
        int age;
        // Key-press struggle state for a caught player.
        int key = -1, left, won;
        boolean over, failed;
        Crush(LivingEntity victim) { this.victim = victim; this.floor = victim.m_20186_(); }
    }

    public LoveActJob(int cap) { this.cap = Math.max(2, cap); }

    @Override public Priority priority() { return Priority.ATTACK; }
    /**
     * Returning 0 presumably lets the job start without holding any hands, since gather() takes
     * them later.
     */
    @Override public int minimum() { return 0; }
    /**
     * Done only after release, once every flight has ended and every crush has been removed.
     */
    @Override public boolean done() { return thrown && flights.isEmpty() && crushes.isEmpty(); }
    @Override public boolean charging() { return !thrown; }
    @Override public void held(ServerPlayer bearer, int ticks) {
        this.held = ticks;
        // Holding 30 ticks gives a charge of 0.5.
        this.charge = Math.min(1.0, ticks / (double) FULL_AFTER);
    }

    @Override public int count() { return hands.size(); }
    @Override public int cap() { return cap; }
    @Override public void cap(int hands) { cap = Math.max(2, hands); }

    @Override
    public int release(ServerPlayer bearer) {
        // Only the first release throws; later calls do nothing and return 0.
        if (thrown) return 0;
        thrown = true;
        // Hands are shared out over the marks ahead, at least two per body.
        double reach = 10.0 + 14.0 * charge;
        double cone = 3.0 + 3.0 * charge;
        List<LivingEntity> marks = Hands.inFront(bearer, reach, cone);
        // Uses at most half the hands, rounded up, as distinct marks, so most marks get two hands.
        // With 5 hands and 4 marks this gives 3, and the hands go to marks 0, 1, 2, 0, 1. With no
        // marks every hand flies straight along m_20154_.
        int targets = Math.max(1, Math.min(marks.size(), (hands.size() + 1) / 2));
        int i = 0;
        for (Hands.Hand hand : hands) {
            LivingEntity mark = marks.isEmpty() ? null : marks.get(i % targets);
            Vec3 way = mark == null ? bearer.m_20154_()
                    : mark.m_20182_().m_82520_(0, mark.m_20206_() * 0.5, 0).m_82546_(hand.pos).m_82541_();
            flights.put(hand, new Flight(mark, way));
            hand.pose = 1;
            i++;
        }
        // The cost scales from 0.5 at no charge to 1.0 at full charge.
        SlothAuthority.spentWhole(bearer, Faces.Strike.LOVE_ACT, 0.5 + 0.5 * charge);
        SlothNetwork.sendPose(bearer, bearer.m_217043_().m_188499_() ? "sloth_throw" : "sloth_throw_l");
        bearer.m_9236_().m_5594_(null, bearer.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.7f, 0.6f);
        return 0;
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer bearer, Hands.Hand hand) {
        // Drops the hand from any flight and coil so neither keeps moving a hand the job no longer
        // has.
        flights.remove(hand);
        for (Crush c : crushes) c.coils.remove(hand);
    }

    @Override
    public void end(HandPool pool, ServerPlayer bearer, EndReason why) {
        // Finishes every live crush so its CRUSHED entry, its prompt and its coil markers are
        // cleared even when the job ends early.
        for (Crush c : crushes) finish(c);
        crushes.clear();
    }

    @Override
    public void tick(HandPool pool, ServerPlayer bearer, long now) {
        age++;
        if (!thrown) { gather(pool, bearer, now); return; }

        // Per-tick flight distance runs from 0.9 to 1.8, and the bend toward the mark from 0.15 to
        // 0.65.
        double speed = 0.9 + 0.9 * charge;   // homing: flights track their marks
        double turn = 0.15 + 0.5 * charge;   // how far the flight bends toward its mark per tick
        for (Hands.Hand hand : new ArrayList<>(flights.keySet())) {
            Flight fl = flights.get(hand);
            fl.age++;
            // A hand reaching a body that is already caught joins that crush instead of starting a
            // second one.
            Crush existing = fl.mark == null ? null : crushOf(fl.mark);
            if (fl.mark != null && fl.mark.m_6084_()) {
                Vec3 at = fl.mark.m_20182_().m_82520_(0, fl.mark.m_20206_() * 0.5, 0);
                Vec3 toward = at.m_82546_(hand.pos);
                // Catch distance is CATCH plus half the mark's width; a body 0.6 wide is caught
                // within 1.6.
                if (toward.m_82553_() < CATCH + fl.mark.m_20205_() * 0.5) {
                    Crush caught = existing != null ? existing : new Crush(fl.mark);
                    if (existing == null) {
                        crushes.add(caught);
                        CRUSHED.put(fl.mark.m_20148_(), caught);
                        Reach.caught(bearer, fl.mark);
                        fl.mark.m_9236_().m_5594_(null, fl.mark.m_20183_(), SoundEvents.f_12388_,
                                SoundSource.PLAYERS, 1.0f, 0.5f);
                    }
                    caught.coils.add(hand);
                    hand.pose = 29;
                    hand.heldId = fl.mark.m_19879_();
                    flights.remove(hand);
                    continue;
                }
                // The heading is blended toward the mark as way*(1-turn) + direction*turn and then
                // normalized; at full charge 65% of the new heading points at the mark.
                fl.way = fl.way.m_82490_(1 - turn).m_82549_(toward.m_82541_().m_82490_(turn)).m_82541_();
            }
            // Flights with no mark, or whose mark has failed the m_6084_ check, keep their heading
            // until FLIGHT_MOST and are then returned to the pool.
            if (fl.age > FLIGHT_MOST) { flights.remove(hand); pool.give(this, hand); continue; }
            pool.place(hand, hand.pos.m_82549_(fl.way.m_82490_(speed)), HandMotion.Profile.PLANT, 0.0);
        }

        // Hands neither flying nor coiled are handed back to the pool.
        for (Crush c : new ArrayList<>(crushes)) squeeze(pool, bearer, c);
        for (Hands.Hand hand : new ArrayList<>(hands)) {
            if (flights.containsKey(hand)) continue;
            boolean crushing = false;
            for (Crush c : crushes) crushing |= c.coils.contains(hand);
            if (!crushing) pool.give(this, hand);
        }
    }

    private void gather(HandPool pool, ServerPlayer bearer, long now) {
        // The hands wanted grow by one for every GROW ticks held, starting at 2 and capped by cap;
        // held 10 gives min(cap, 7).
        int want = Math.min(cap, 2 + held / GROW);
        while (hands.size() < want) {
            // Alternates sides by the current count: 1 while it is even, -1 while it is odd.
            Hands.Hand hand = pool.take(bearer, this, hands.size() % 2 == 0 ? 1 : -1);
            // Stops early when the pool has no hand to give.
            if (hand == null) break;
            hand.state = Hands.BARRAGE;
            hand.pose = 8;
            hand.size = 0.85f;
        }
        int[] rows = new int[2];
        for (Hands.Hand hand : hands) {
            int side = Hands.sideOf(hand);
            hand.mirrored = side < 0;
            double[] rel = Formations.wings(rows[side > 0 ? 0 : 1]++);
            // The bob fades as charge rises and stops at full charge.
            rel[1] += Math.sin(now * 0.7 + hand.slot) * 0.15 * (1 - charge);
            pool.place(hand, HandFrames.body(bearer, rel, side), HandMotion.Profile.FOLLOW, 0.5);
        }
    }

    /**
     * Matches by identity, not by UUID.
     */
    private Crush crushOf(LivingEntity who) {
        for (Crush c : crushes) if (c.victim == who) return c;
        return null;
    }

    private void squeeze(HandPool pool, ServerPlayer bearer, Crush c) {
        c.age++;
        LivingEntity victim = c.victim;
        // Ends the crush once the victim fails the m_6084_ check, all its coils are lost, or it
        // has been marked over by crush(), the struggle or HOLD_TICKS.
        if (!victim.m_6084_() || c.coils.isEmpty() || c.over) {
            finish(c); crushes.remove(c); return;
        }
        // Lift the victim with an ease-out curve, then hold it at the top.
        double t = Math.min(1.0, c.age / (double) LIFT_TICKS);
        // An ease-out curve; at t = 0.5 the victim is 4.5 × 0.75 = 3.375 above the floor.
        double up = LIFT * (1 - (1 - t) * (1 - t));
        Vec3 target = new Vec3(victim.m_20185_(), c.floor + up, victim.m_20189_());
        // Each tick the victim's motion is set to half the remaining gap to its target height,
        // while its horizontal position is held where it is.
        victim.m_20256_(target.m_82546_(victim.m_20182_()).m_82490_(0.5));
        victim.f_19864_ = true;      // push the new motion to clients
        victim.f_19789_ = 0f;        // no fall damage builds up while held

        Vec3 feet = victim.m_20182_();
        double bodyRad = Math.toRadians(victim.f_20883_);
        Vec3 fwd = new Vec3(-Math.sin(bodyRad), 0, Math.cos(bodyRad));
        for (int i = 0; i < c.coils.size(); i++) {
            Hands.Hand hand = c.coils.get(i);
            // Eight coils go to limbs 0 through 5 and then to 0 and 1 again.
            int part = i % LIMBS;         // spread the hands over the limbs
            Vec3[] limb = limb(feet, victim.f_20883_, victim.m_20205_(), victim.m_20206_(), part);
            Vec3 berth = limb[1]; // clench at the far end of the limb
            Vec3 spread = new Vec3(berth.f_82479_ - feet.f_82479_, 0, berth.f_82481_ - feet.f_82481_);
            spread = spread.m_82556_() < 1.0E-4 ? fwd : spread.m_82541_();
            hand.coilLimb = part;
            // Each coil sits 0.28 out from the limb's end at the start of the lift and 0.18 out
            // once it is done.
            pool.place(hand, berth.m_82549_(spread.m_82490_(0.18 + 0.1 * (1 - t))),
                    HandMotion.Profile.FOLLOW, 0.0);
            hand.size = 0.7f + 0.1f * (float) t;
        }

        // A player in survival or adventure mode fights back with key presses;
        // anything else is crushed at a fixed tick.
        if (victim instanceof ServerPlayer person && !person.m_7500_() && !person.m_5833_()) {
            struggle(bearer, c, person);
        } else if (c.age == CRUSH_AT) {
            crush(bearer, c, MOB_DAMAGE, false);
        }
        // Ends the hold whatever state the struggle is in.
        if (c.age >= HOLD_TICKS) c.over = true;
    }

    /** Opens a key prompt and sends it to the victim; answers come in through {@link #press}. */
    private void struggle(ServerPlayer bearer, Crush c, ServerPlayer victim) {
        if (c.age < LIFT_TICKS) return; // no prompts until the lift is done
        if (c.failed) { crush(bearer, c, 0f, true); return; } // wrong key: fatal crush
        // A new prompt is opened, with a key from 0 to 4, only while no prompt is open and fewer
        // than PROMPTS have been won.
        if (c.key < 0 && c.won < PROMPTS) {
            c.key = victim.m_217043_().m_188503_(5);
            c.left = WINDOW;
        }
        if (c.key >= 0) {
            c.left--;
            // Sent every tick with the ticks left and the share won as a percentage; 2 of 4 won
            // sends 50.
            SlothNetwork.sendStruggle(victim, 2, c.key, c.left,
                    WINDOW, c.won * 100 / PROMPTS);
            if (c.left <= 0) { c.failed = true; crush(bearer, c, 0f, true); } // too slow: fatal crush
        } else if (c.won >= PROMPTS) {
            crush(bearer, c, PLAYER_DAMAGE, false); // all prompts answered: a lighter crush
        }
    }

    /** Handles a struggle key press from a caught player. */
    public static boolean press(ServerPlayer victim, int key) {
        // Returns whether the victim has a crush that is not over, even when no prompt is open.
        Crush c = CRUSHED.get(victim.m_20148_());
        if (c == null || c.over || c.failed || c.key < 0) return c != null && !c.over;
        // A correct key closes the prompt, and the next struggle() call opens another.
        if (key == c.key) { c.won++; c.key = -1; } // the right key
        else { c.key = -1; c.left = 0; c.failed = true; // wrong key: the struggle is lost
            c.victim.m_6469_(SlothDamage.by(victim.m_9236_(), victim), 1.0F); }
        return true;
    }

    private void crush(ServerPlayer bearer, Crush c, float damage, boolean kill) {
        LivingEntity victim = c.victim;
        victim.f_19802_ = 0;
        // A killing crush deals 100 times the value of m_21233_; otherwise the damage comes from
        // Hands.damage.
        float dmg = kill ? victim.m_21233_() * 100f : Hands.damage(bearer, damage);
        victim.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer), dmg);
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12601_,
                SoundSource.PLAYERS, 1.0f, 0.55f);
        TouchEvent.post(bearer, SlothAuthority.SLOTH, null, "wring", victim,
                victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0));
        // The effect is told whether the crush was fatal.
        boolean wet = !victim.m_6084_() || victim.m_21223_() <= 0f;
        SlothNetwork.sendFx(bearer, SlothNetwork.FX_LOVE, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                victim.m_19879_(), wet ? 1f : 0f, victim.m_20206_());
        // Marking it over makes the next squeeze() finish and remove the crush, and makes press()
        // return false.
        c.over = true;
    }

    private void finish(Crush c) {
        // Must run for every crush, or its stale entry would keep answering press() for that
        // victim.
        CRUSHED.remove(c.victim.m_20148_());
        if (c.victim instanceof ServerPlayer player)
            SlothNetwork.sendStruggle(player, 0, -1, 0, 0, 0); // close the prompt
        // Clears the hold markers on every coil; the hands themselves go back to the pool through
        // the loop at the end of tick().
        for (Hands.Hand hand : c.coils) { hand.heldId = -1; hand.coilLimb = -1; }
    }

}
