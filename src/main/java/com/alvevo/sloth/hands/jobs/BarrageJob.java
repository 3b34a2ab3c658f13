/*
 * Runs a charged fist barrage as a hand job. While unfired, tick calls charge, which takes hands
 * from the pool up to a count that grows with held ticks and keeps them in ranks beside the
 * bearer. An outside call to fire switches the job to flight: each held hand becomes a Fist with a
 * stagger, a mark picked in turn from the foes in front, and a bounce budget. From then on tick
 * calls fly, which eases each launched fist toward the moving point from aimOf and flags its
 * arrival; afterMove then calls land, which deals damage and either re-arms a bounce or starts the
 * trip home. Fists leave the list when they get home or lose their hand, and the job is done once
 * none remain.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.sloth.Devotion;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.MassBurst;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A fist barrage. While charging, hands mass up in ranks around the bearer; on release each fist is thrown. Fists SEEK —
 * they launch at their marked foe and curve onto it, and {@link #afterMove} lands each fist with Hands.damage(hit),
 * knockback, impact fx, and (massed) a stomp. With {@code bounces &gt; 0} a landed fist leaps to ANOTHER nearby foe.
 * {@code held} is the number of ticks the charge was held.
 */
public final class BarrageJob extends HandJob {

    /**
     * START and GROW set the fist count as START + held/GROW, capped by cap; with held 9 that is 3
     * + 3 = 6 fists.
     */
    private static final int START = 3;
    private static final int GROW = 3;
    private static final int STAGGER = 2;  // ticks between consecutive fist launches
    private static final int BACK = 7;     // ticks the fist is away before it returns home
    private static final int SHORTEST_FLIGHT = 3;
    /**
     * Blocks covered per tick of flight: a 5.2-block throw gets ceil(5.2 / 1.3) = 4 ticks, while a
     * 2-block throw rounds up to 2 and is lifted to SHORTEST_FLIGHT, 3.
     */
    private static final double SPEED = 1.3;

    private static final double RANGE = 6.0;   // foe-search range
    private static final double CONE = 2.0;    // targets within this ahead of the sloth
    private static final double EMPTY_REACH = 8.0; // a fist with no foe flies to a point this far up the look
    /**
     * Half-width of the box around a landed fist; every living entity in it other than the bearer
     * is struck.
     */
    private static final double HIT_RADIUS = 1.1;
    /**
     * Half-width of the bounce search box, and squared (25) as the starting distance limit in
     * next.
     */
    private static final double BOUNCE_RANGE = 5.0;

    /**
     * Upper bound on gathered hands; the constructor stores it as given, while the setter clamps
     * it to at least one.
     */
    private int cap;
    /** Fist scale. */
    private float size;
    private final float hit;
    /**
     * Knockback strength; above 1 it also sets off Strike.boom at each struck entity.
     */
    private final float knock;
    /** Set by {@link #forLegion(float)}. */
    private boolean legion;
    /** Leaps after each landing blow. */
    private final int bounces;

    private int held;     // ticks the charge had been held when released
    /**
     * Set once in fire and never cleared; it picks charge or fly in tick, and charging() skips
     * jobs where it is set.
     */
    private boolean fired;

    /**
     * Empty until fire; then it holds one entry per thrown hand and shrinks as fists come home or
     * lose their hand.
     */
    private final List<Fist> fists = new ArrayList<>();

    /** One throwable fist — its origin rank, marked target, and flight state. */
    private static final class Fist {
        private final Hands.Hand hand;
        private final int rank;   // origin column within its side
        /**
         * 1 for a right-hand fist, -1 for a left one; it flips the sideways curve of the flight
         * and the offset of an empty throw.
         */
        private final int side;
        private int wait;         // stagger ticks before this fist launches
        private int flight;       // ticks since launch
        private int span;
        private int back;         // ticks left to return home (>0 = in flight home)
        private int bounces;      // leaps left after this landing
        private LivingEntity mark; // current target, or null on an empty throw
        private Vec3 empty;        // the point an unmarked fist flies to
        private Vec3 from;
        private boolean arrived;   // set in tick, consumed in afterMove (the land is a real hit)
        Fist(Hands.Hand hand, int rank, int side) { this.hand = hand; this.rank = rank; this.side = side; }
    }

    /**
     * No hands are taken here; they are gathered on the charge ticks.
     */
    public BarrageJob(float size, float hit, float knock, int bounces, int cap) {
        this.size = size;
        this.hit = hit;
        this.knock = knock;
        this.bounces = bounces;
        this.cap = cap;
    }

    /** Marks this barrage as a legion and resizes every hand already held. */
    public BarrageJob forLegion(float legionSize) {
        this.size = legionSize;
        this.legion = true;
        // Hands taken after this call get the new size in charge.
        for (Hands.Hand hand : this.hands) hand.size = legionSize;
        return this;
    }

    public boolean forLegion() { return legion; }

    /** The charging (not yet fired) barrage, or {@code null}. */
    public static BarrageJob charging(HandPool pool) {
        // Returns the first unfired barrage in the pool's job order, so a barrage that is already
        // flying is ignored.
        for (HandJob job : pool.jobs()) if (job instanceof BarrageJob barrage && !barrage.fired) return barrage;
        return null;
    }

    @Override public Priority priority() { return Priority.ATTACK; }

    @Override public int minimum() { return 0; }

    /** Done only once thrown and every fist is back home. */
    @Override public boolean done() { return fired && fists.isEmpty(); }

    /** Ticks the charge had been held — drives how many fists gather. */
    public void held(int ticks) { this.held = ticks; }

    public int count() { return hands.size(); }

    public int cap() { return cap; }

    /** Caps the army — the charge gathers at most this many fists instead of START + held/GROW. */
    public void cap(int hands) { this.cap = Math.max(1, hands); }

    @Override
    public void tick(HandPool pool, ServerPlayer caster, long time) {
        if (!fired) charge(pool, caster, time);
        else fly(pool, caster);
    }

    /** Charging: the mass grows in ranks and holds, slowing the bearer. */
    private void charge(HandPool pool, ServerPlayer caster, long time) {
        // With cap 10 and held 30 this is min(10, 3 + 10) = 10; the loop stops early if the pool
        // gives no hand.
        int want = Math.min(cap, START + held / GROW);
        while (this.hands.size() < want) {
            // Sides alternate by the current count: the 1st, 3rd and 5th hands ask for side 1, the
            // others for -1.
            Hands.Hand hand = pool.take(caster, this, this.hands.size() % 2 == 0 ? 1 : -1);
            if (hand == null) break;
            hand.state = Hands.BARRAGE;
            hand.pose = 8;
            hand.size = size;
        }
        // Applied again on every charge tick with a 3-tick duration, so the effect runs out soon
        // after charging stops.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 3, 0, false, false, false));

        // Share of the cap gathered, from 0 to 1; with 6 of 10 hands each spot is moved 0.24 on
        // its third offset.
        float readied = Math.min(1f, this.hands.size() / (float) Math.max(1, cap));
        boolean massed = this.hands.size() >= cap;

        int[] count = new int[2];
        for (Hands.Hand hand : this.hands) {
            int side = Hands.sideOf(hand);
            // Ranks are counted per side, so right hands get 0, 1, 2… and left hands get 0, 1, 2…
            // in list order.
            int rank = count[side > 0 ? 0 : 1]++;
            hand.mirrored = side < 0;
            double[] moved = ranks(caster, rank);
            moved[2] -= readied * 0.4;
            // Once full, each hand bobs a little; its slot shifts the phase so the hands don't
            // move in step.
            if (massed) moved[1] += Math.sin(time * 2.1 + hand.slot) * 0.04;
            aimAlong(caster, hand);
            pool.place(hand, HandFrames.look(caster, moved, side), HandMotion.Profile.FOLLOW, 0.5);
        }
    }

    /**
     * Release: each charged fist goes to its own foe and the number thrown is returned.
     * Each fist names its marked LivingEntity once here; {@link #tick} then seeks it.
     */
    public int fire(ServerPlayer caster) {
        // A second call throws nothing and returns 0, and the fists already thrown are left as
        // they are.
        if (fired) return 0;
        fired = true;
        List<LivingEntity> foes = Hands.inFront(caster, RANGE, CONE);
        int[] count = new int[2];
        int thrown = 0;
        for (Hands.Hand hand : this.hands) {
            int side = Hands.sideOf(hand);
            // Ranks are counted per side in the same order as charge, so each fist keeps the
            // column it was charged in.
            Fist fist = new Fist(hand, count[side > 0 ? 0 : 1]++, side);
            // Each fist waits two ticks longer than the one before it: the third fist thrown waits
            // 4 ticks.
            fist.wait = thrown * STAGGER;
            fist.bounces = bounces;
            // Marks cycle through the foes: with 2 foes and 5 fists, the fists get foes 0, 1, 0,
            // 1, 0.
            fist.mark = foes.isEmpty() ? null : foes.get(thrown % foes.size());
            hand.hit = hit;
            // -1 means no mark; land writes it again when a fist heads home.
            hand.markId = fist.mark == null ? -1 : fist.mark.m_19879_();
            // An unmarked fist still has somewhere to go — and returns.
            if (fist.mark == null) {
                double[] rank = Formations.fan(fist.rank);
                fist.empty = emptyPoint(caster, rank, side);
            }
            fists.add(fist);
            thrown++;
        }
        // Devotion swarm-of-N = fists actually thrown.
        if (Moveset.stageOf(caster) >= 1) Moveset.report(caster, Devotion.Kind.SWARM_FISTS, thrown);
        // The throw pose, left or right at random.
        if (thrown > 0) SlothNetwork.sendPose(caster, caster.m_217043_().m_188499_() ? "sloth_throw" : "sloth_throw_l");
        return thrown;
    }

    /** A point out ahead of the sloth for a fist whose swing met nothing — it flies, and comes home. */
    private static Vec3 emptyPoint(ServerPlayer caster, double[] rank, int side) {
        // Builds a frame from the look: a sideways vector with zero height (a fixed axis if that
        // vector is degenerate) and a third axis derived from the sideways vector and the look.
        Vec3 look = caster.m_20154_();
        Vec3 across = new Vec3(-look.f_82481_, 0, look.f_82479_);
        across = across.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : across.m_82541_();
        Vec3 lift = across.m_82537_(look).m_82541_();
        // EMPTY_REACH along the look, then side × fan column × 1.4 sideways and fan row × 1.4 on
        // the third axis, so fists with no mark spread out instead of meeting.
        return caster.m_146892_().m_82549_(look.m_82490_(EMPTY_REACH))
                .m_82549_(across.m_82490_(side * rank[0] * 1.4))
                .m_82549_(lift.m_82490_(rank[1] * 1.4));
    }

    /** SEEK: each fist flies to its marked foe and curves onto it; on arrival {@link #afterMove} lands it for real damage. */
    private void fly(HandPool pool, ServerPlayer caster) {
        // Walks backwards because fists are removed inside the loop; walking forwards would skip
        // the fist after each removal.
        for (int i = fists.size() - 1; i >= 0; i--) {
            Fist fist = fists.get(i);
            if (!hands.contains(fist.hand)) { fists.remove(i); continue; }  // seized by a higher priority
            Hands.Hand hand = fist.hand;

            // A waiting fist keeps tracking its rank spot, so the formation follows the bearer
            // until that fist launches.
            if (fist.wait > 0) { // still in its rank until its stagger elapses
                fist.wait--;
                aimAlong(caster, hand);
                pool.place(hand, HandFrames.look(caster, ranks(caster, fist.rank), fist.side), HandMotion.Profile.FOLLOW, 0.5);
                continue;
            }

            if (fist.back > 0) { // already in its return arc — go home
                // The decrement comes first, so with BACK 7 a fist is placed at its rank for six
                // ticks and handed back to the pool on the seventh.
                if (--fist.back <= 0) { fists.remove(i); pool.give(this, hand); continue; }
                pool.place(hand, HandFrames.look(caster, ranks(caster, fist.rank), fist.side), HandMotion.Profile.FOLLOW, 0.5);
                continue;
            }

            // flight is 0 on the first launch and again after a bounce, so a bounced fist
            // relaunches from wherever it landed.
            if (fist.flight == 0) { // launch: origin + flight time from distance / SPEED, pose out
                fist.from = hand.pos;
                Vec3 aim = aimOf(caster, fist);
                // The span uses the distance at launch only; if the mark moves, the fist still
                // arrives in that many ticks.
                fist.span = Math.max(SHORTEST_FLIGHT, (int) Math.ceil(aim.m_82554_(hand.pos) / SPEED));
                hand.pose = 4;
                hand.facing = false; // let the sweep carry it
            }
            fist.flight++;
            // At t 0.5 the ease is 1 - 0.25 = 0.75, so the fist covers most of the distance early
            // and slows into its aim.
            double t = Math.min(1.0, fist.flight / (double) fist.span);
            double ease = 1.0 - (1.0 - t) * (1.0 - t);
            // The aim is worked out again each tick, so the fist curves onto a moving mark instead
            // of its place at launch.
            Vec3 aim = aimOf(caster, fist);
            Vec3 toward = aim.m_82546_(fist.from);
            Vec3 across = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            // The sideways bulge is 0.6 × sin(πt): zero at both ends and largest mid-flight, with
            // the side sign sending left and right fists opposite ways.
            across = across.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : across.m_82541_().m_82490_(fist.side * 0.6 * Math.sin(Math.PI * t));
            pool.place(hand, fist.from.m_82549_(toward.m_82490_(ease)).m_82549_(across), HandMotion.Profile.PLANT, 0);
            // t is clamped at 1, so the flag would be raised every tick; land stops this by
            // setting back or resetting flight.
            if (t >= 1.0) fist.arrived = true; // land happens in afterMove — a real damaging hit
        }
    }

    /** The rank spot for a fist, raised and pulled back while the bearer is in mass. */
    private static double[] ranks(ServerPlayer caster, int rank) {
        double[] spot = Formations.ranks(rank);
        // In mass the spot is raised 1.6 and moved -0.6 on its third offset, both while charging
        // and while flying.
        if (Legs.inMass(caster)) {
            spot[1] += 1.6;
            spot[2] -= 0.6;
        }
        return spot;
    }

    /** Turns the hand to face along the bearer's look. */
    private static void aimAlong(ServerPlayer caster, Hands.Hand hand) {
        Vec3 look = caster.m_20154_();
        hand.facing = true;
        hand.yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, -look.f_82481_));
    }

    /**
     * Where this fist is flying: the middle of its living mark (nudged off-centre so a swarm fans across the body rather
     * than stacking), or — with no living mark — the point the throw chose for it, or else a point just ahead of the hand.
     */
    private static Vec3 aimOf(ServerPlayer caster, Fist fist) {
        // A dead mark counts as no mark, so the fist finishes at a fixed point and still lands
        // there.
        if (fist.mark == null || !fist.mark.m_6084_()) {
            // Set only once per flight, so this fallback point stays put instead of following the hand.
            if (fist.empty == null) fist.empty = fist.hand.pos.m_82549_(caster.m_20154_().m_82490_(2.0));
            return fist.empty;
        }
        Vec3 centre = fist.mark.m_20182_().m_82520_(0, fist.mark.m_20206_() * 0.5, 0);
        // The offsets grow with the mark's two size values: column steps of 0.45 of one, row steps
        // of 0.35 of the other.
        double half = fist.mark.m_20205_() * 0.45, vertical = fist.mark.m_20206_() * 0.35;
        // Fan the swarm around the target so fists do not converge on one point: across and up by rank.
        Vec3 toward = centre.m_82546_(caster.m_146892_());
        Vec3 across = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
        across = across.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : across.m_82541_();
        // Right rank 0 gives -1, left rank 0 gives 0, right rank 1 gives +1 and left rank 1 gives
        // -1, so paired hands sit in different columns.
        int column = ((fist.rank * 2 + (fist.side > 0 ? 0 : 1)) % 3) - 1;  // -1, 0, +1
        int row = (fist.rank % 3) - 1;
        return centre.m_82549_(across.m_82490_(column * half)).m_82520_(0, row * vertical, 0);
    }

    /**
     * The earned hit: each fist that just arrived lands on whatever is under it (impact fx) and deals Hands.damage(hit)
     * plus knockback. With bounces left it hunts the nearest OTHER hostile and re-arms for the next leap; otherwise it pulls
     * back and returns home once.
     */
    @Override
    public void afterMove(HandPool pool, ServerPlayer caster, long time) {
        for (Fist fist : fists) {
            // The flag is cleared before land, so each arrival deals its blow once.
            if (!fist.arrived) continue;
            fist.arrived = false;
            land(caster, fist);
        }
    }

    /**
     * A fist met its mark: hit whatever overlaps its point, then either leap to the next foe (bounce) or pull back and
     * head home once.
     */
    private void land(ServerPlayer caster, Fist fist) {
        Hands.Hand hand = fist.hand;
        boolean connected = false;
        // Not only the mark is hit: one fist strikes every overlapping living entity except the
        // bearer.
        for (LivingEntity struck : caster.m_9236_().m_45976_(LivingEntity.class, new AABB(hand.pos, hand.pos).m_82400_(HIT_RADIUS))) {
            if (struck == caster) continue;
            struck.f_19802_ = 0; // clear invulnerability frames so every fist lands
            struck.m_6469_(SlothDamage.by(caster.m_9236_(), caster), Hands.damage(caster, hit));
            struck.m_147240_(knock, caster.m_20185_() - struck.m_20185_(), caster.m_20189_() - struck.m_20189_());
            connected = true;
            // Ids go into a set, so a foe hit by many fists counts once in the report from end.
            struckBy.add(struck.m_19879_());
            // Fist impact fx.
            SlothNetwork.sendFx(caster, SlothNetwork.FX_LEGION, hand.pos, 0.0F);
            if (knock > 1.0F) Strike.boom(caster, struck.m_20182_(), 0.35F, 1.4F);
            if (Legs.massed(caster)) MassBurst.stomp(caster, struck.m_20182_(), 0.35F); // Legs: massed, each fist on earth stomps
        }
        // A fist that hits nothing never bounces; it goes home even with bounces left.
        if (connected && fist.bounces > 0) {
            // Only the latest mark is excluded, so with two or more bounces a fist can go A, then
            // B, then back to A.
            LivingEntity next = next(caster, hand, fist.mark);
            if (next != null) { // the leap: same fist, new mark, back through flight
                fist.bounces--;
                fist.mark = next;
                fist.empty = null;
                hand.markId = next.m_19879_();
                // Resetting flight sends the fist back through the launch branch in fly on its
                // next tick, with a new from and span.
                fist.flight = 0;
                return;
            }
        }
        // fist.mark is kept, but the return branch in fly never reads it.
        fist.back = BACK;   // pull back and home once
        hand.markId = -1;   // coming home stops chasing
    }

    /** Devotion swarm-of-N: tally the DISTINCT foes struck this barrage across ALL fists. */
    @Override
    public void end(HandPool pool, ServerPlayer caster, EndReason why) {
        // Runs whatever the end reason is, and reports zero if no fist connected.
        if (Moveset.stageOf(caster) >= 1) Moveset.report(caster, Devotion.Kind.SWARM_TARGETS, struckBy.size());
    }

    private final Set<Integer> struckBy = new HashSet<>();

    /** Bounce target: the nearest other hostile within reach, never the bearer or the last mark. */
    private static LivingEntity next(ServerPlayer caster, Hands.Hand hand, LivingEntity last) {
        LivingEntity best = null;
        // Starts at 25, BOUNCE_RANGE squared; only a strictly smaller distance replaces the best,
        // so in a tie the earlier entity wins.
        double bestDist = BOUNCE_RANGE * BOUNCE_RANGE;
        for (LivingEntity other : caster.m_9236_().m_45976_(LivingEntity.class, new AABB(hand.pos, hand.pos).m_82400_(BOUNCE_RANGE))) {
            if (other == caster || other == last) continue;
            // Accepts any Enemy, or anything else that HandModes.foe approves.
            if (!(other instanceof Enemy) && !HandModes.foe(caster, other)) continue;
            double dist = other.m_20238_(hand.pos);
            if (dist < bestDist) { bestDist = dist; best = other; }
        }
        return best;
    }
}
