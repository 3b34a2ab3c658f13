/*
 * Runs a timed swarm attack in which every hand the job owns circles the bearer and, on its own
 * schedule, picks a foe ahead, dives at it and lands a two-phase blow. Each tick, tick() moves
 * every hand either back to its orbit station or through hunt(), which walks a per-hand Bee
 * through closing, wind-up, blow and rest. hunt() only records where a blow landed, and
 * afterMove() later reads that record to apply damage, knockback, block breaking and effects.
 * focus() can be called at any time to make every idle hand pick the same target until the focus
 * expires or that target fails the m_6084_ check.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.world.TempBlocks;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A swarm of hands orbiting the bearer. Each hand drops out of the orbit,
 * dives at a foe in front of the bearer and strikes it either straight on or
 * from above, then rests before it hunts again. A focused target draws every
 * hand.
 */
public final class LegionJob extends HandJob {
    /**
     * done() turns true after 300 calls to tick(), and end() then charges the bearer for count
     * hands.
     */
    private static final int LIFE = 300;
    private static final int THINK = 10;      // a part looks for prey every n ticks
    /**
     * Ticks the focus lasts after focus() is called; at 20 ticks a second this is three seconds.
     */
    private static final int FOCUS = 60;
    private static final int REST = 12;       // ticks a part rests after a strike
    private static final double RANGE = 14.0;
    /**
     * RANGE and CONE are handed to Hands.inFront by both focus() and prey(), so focusing and
     * normal hunting search the same space.
     */
    private static final double CONE = 5.0;
    /** Distance at which a diving part starts its strike. */
    private static final double CONTACT = 1.6;
    /**
     * Handed to m_36399_ once per tick for the whole job, which adds up to 1.2 over the 300 ticks
     * of LIFE.
     */
    private static final float HUNGER = 0.004F;
    /** Wind-up before a strike: ticks of raising. */
    private static final int WIND = 3;
    /** Ticks of the blow itself. */
    private static final int BLOW = 2;

    private final int count;
    private final float hit;

    /**
     * Per-hand hunting state, kept in bees and created the first time tick() sees a hand.
     */
    private static final class Bee {
        final Hands.Hand hand;
        LivingEntity prey;
        int rest;
        /** Strike phase: -1 while closing in, then wind → blow → withdraw. */
        int beat = -1;
        boolean fromAbove;
        /**
         * Set by hunt() on the last blow tick and cleared by afterMove() once the blow has been
         * dealt.
         */
        Vec3 wound;
        Bee(Hands.Hand hand) { this.hand = hand; }
    }

    /**
     * Entries are added by computeIfAbsent and never removed here.
     */
    private final Map<Hands.Hand, Bee> bees = new HashMap<>();
    private int age;
    private LivingEntity focus;
    private long focusUntil;

    public LegionJob(int count, float hit) { this.count = count; this.hit = hit; }

    @Override public Priority priority() { return Priority.ATTACK; }
    @Override public boolean done() { return age >= LIFE; }

    /** Locks the swarm onto the first living thing ahead for a short while. */
    public void focus(ServerPlayer bearer, long now) {
        List<LivingEntity> ahead = Hands.inFront(bearer, RANGE, CONE);
        if (ahead.isEmpty()) return;
        focus = ahead.get(0);
        focusUntil = now + FOCUS;
    }

    @Override
    public void end(HandPool pool, ServerPlayer bearer, EndReason why) {
        SlothAuthority.spent(bearer, count);
    }

    @Override
    public void tick(HandPool pool, ServerPlayer bearer, long now) {
        // age counts calls to tick(), so the job's lifetime follows the ticks it was actually run
        // for.
        age++;
        bearer.m_36399_(HUNGER);
        // The focus is dropped once it expires or its target fails the m_6084_ check, so prey()
        // falls back to searching again.
        if (focus != null && (now >= focusUntil || !focus.m_6084_())) focus = null;
        // One shared angle drawn from the world time, so every station on the orbit turns
        // together.
        double spin = now * 0.02;
        // Separate counters for the two sides give each side its own run of orbit indexes; hands
        // on sides +1, -1, +1 get indexes 0, 0 and 1.
        int[] lane = new int[2];
        // Iterates over a copy of the hand list.
        for (Hands.Hand hand : new ArrayList<>(hands)) {
            int side = Hands.sideOf(hand);
            Vec3 station = HandFrames.body(bearer, Formations.orbit(lane[side > 0 ? 0 : 1]++, spin), side);
            hand.mirrored = side < 0;
            Bee bee = bees.computeIfAbsent(hand, Bee::new);
            if (bee.rest > 0) bee.rest--;
            // Prey is dropped once it fails the m_6084_ check or its squared distance to the
            // bearer exceeds RANGE*RANGE*2 = 392.
            if (bee.prey != null && (!bee.prey.m_6084_() || bee.prey.m_20280_(bearer) > RANGE * RANGE * 2.0)) {
                bee.prey = null; bee.beat = -1;
            }
            if (bee.prey != null) {
                hunt(pool, bearer, bee);
            } else {
                hand.pose = 8;
                pool.place(hand, station, HandMotion.Profile.TRAVEL, 0.5);
                // Adding the slot staggers the search, so each idle hand looks once every THINK
                // ticks but on its own tick; slot 3 looks when now is 7, 17, 27 and so on.
                if (bee.rest == 0 && (now + hand.slot) % THINK == 0) {
                    bee.prey = prey(bearer, hand);
                    // The strike style is drawn once per chosen prey and then kept for the whole
                    // dive.
                    bee.fromAbove = bearer.m_217043_().m_188499_();
                }
            }
        }
    }

    /**
     * beat -1 means the hand is closing in; on contact beat becomes 0, the next calls raise it to
     * 1–3 for the wind-up and 4–5 for the blow, and at 6 the hand lets go and rests, so a strike
     * takes six more ticks after contact.
     */
    private void hunt(HandPool pool, ServerPlayer bearer, Bee bee) {
        Hands.Hand hand = bee.hand;
        LivingEntity prey = bee.prey;
        // The aim point sits at 60% of the prey's height above its position.
        Vec3 target = prey.m_20182_().m_82520_(0, prey.m_20206_() * 0.6, 0);
        hand.markId = prey.m_19879_();
        if (bee.beat < 0) {
            hand.pose = 4;
            // Blocks around the hand are broken on every tick of the approach, not during the
            // strike.
            trample(bearer, hand.pos);
            // Contact distance grows with the prey's width; a body 0.6 wide is reached at 1.6 +
            // 0.3 = 1.9.
            if (target.m_82554_(hand.pos) < CONTACT + prey.m_20205_() * 0.5) {
                bee.beat = 0;
            } else {
                pool.place(hand, target, HandMotion.Profile.FLY, 0.0);
            }
            return;
        }
        bee.beat++;
        Vec3 out = hand.pos.m_82546_(target).m_82542_(1, 0, 1);
        // When the hand is straight above the target the horizontal offset is near zero, so a
        // fixed direction is used to avoid normalizing a zero vector.
        out = out.m_82556_() < 0.0001 ? new Vec3(1, 0, 0) : out.m_82541_();
        if (bee.beat <= WIND) { // raise the hand
            hand.pose = bee.fromAbove ? 5 : 4;
            // Overhead strikes wind up 2.2 above the prey's head; straight strikes draw back 2.2
            // horizontally on the hand's own side.
            Vec3 raised = bee.fromAbove
                    ? prey.m_20182_().m_82520_(0, prey.m_20206_() + 2.2, 0)
                    : target.m_82549_(out.m_82490_(2.2));
            pool.place(hand, raised, HandMotion.Profile.SNAP, 0.0);
        } else if (bee.beat <= WIND + BLOW) { // the punch lands
            // The blow ends either 0.2 above the prey's feet or 0.6 past the aim point, so the
            // fist carries through the body.
            Vec3 fist = bee.fromAbove ? prey.m_20182_().m_82520_(0, 0.2, 0) : target.m_82546_(out.m_82490_(0.6));
            pool.place(hand, fist, HandMotion.Profile.PLANT, 0.0);
            if (bee.beat == WIND + BLOW) bee.wound = fist; // the hit lands in afterMove()
        } else { // withdraw and rest
            bee.prey = null; bee.beat = -1; bee.rest = REST;
            hand.markId = -1;
        }
    }

    /** Deals the blows once the hands have moved. */
    @Override
    public void afterMove(HandPool pool, ServerPlayer bearer, long now) {
        for (Bee bee : bees.values()) {
            // Only bees whose blow landed this tick and that still have prey are dealt with.
            if (bee.wound == null || bee.prey == null) continue;
            LivingEntity prey = bee.prey;
            Vec3 fist = bee.wound;
            bee.wound = null;
            // Cleared before each blow, the same step LoveActJob.crush takes before dealing
            // damage.
            prey.f_19802_ = 0;
            prey.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer),
                    Hands.damage(bearer, hit * (bee.fromAbove ? 1.5F : 1.25F)));
            if (bee.fromAbove) {
                // A hammer from above drives the foe into the ground.
                prey.m_20256_(prey.m_20184_().m_82542_(1, 0, 1).m_82520_(0, -0.6, 0));
                crack(bearer, prey.m_20182_());
                SlothNetwork.sendFx(bearer, SlothNetwork.FX_LEGION, prey.m_20182_(), 1.0f);
            } else {
                Vec3 away = prey.m_20182_().m_82546_(bee.hand.wasAt).m_82542_(1, 0, 1);
                // The push points away from where the hand was horizontally, and is zero if the
                // hand stood straight above.
                away = away.m_82556_() < 0.0001 ? Vec3.f_82478_ : away.m_82541_();
                // Adds 1.2 along the push and 0.3 upward to the current motion.
                prey.m_20256_(prey.m_20184_().m_82549_(away.m_82490_(1.2)).m_82520_(0, 0.3, 0));
                SlothNetwork.sendFx(bearer, SlothNetwork.FX_LEGION, fist, 0.0f);
            }
            prey.f_19864_ = true;
            // Pitch varies randomly between 1.1 and 1.4.
            Strike.boom(bearer, fist, 0.45f, 1.1f + bearer.m_217043_().m_188501_() * 0.3f);
        }
    }

    /** Breaks tagged blocks around a diving hand. */
    private static void trample(ServerPlayer bearer, Vec3 at) {
        // Breaking is done only when the level is a ServerLevel.
        if (!(bearer.m_9236_() instanceof ServerLevel level)) return;
        BlockPos centre = BlockPos.m_274446_(at);
        // Walks the 3×3×3 cube of 27 positions centred on the hand's block; breaks any block
        // carrying one of the four tags, with the last argument true one time in four.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-1, -1, -1), centre.m_7918_(1, 1, 1))) {
            BlockState state = level.m_8055_(p);
            boolean soft = state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)
                    || state.m_204336_(BlockTags.f_278394_) || state.m_204336_(BlockTags.f_13041_);
            if (soft) TempBlocks.breakBlock(level, p.m_7949_(), level.f_46441_.m_188503_(4) == 0);
        }
    }

    /** The blow from above breaks the block under the foe and some of its neighbours. */
    private static void crack(ServerPlayer bearer, Vec3 at) {
        if (!(bearer.m_9236_() instanceof ServerLevel level)) return;
        // The block checked is the one 0.5 below the position passed in; it is always broken with
        // flag true.
        BlockPos under = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        TempBlocks.breakBlock(level, under, true);
        // Each of the four neighbours listed is broken on its own coin flip, with flag false.
        for (BlockPos p : new BlockPos[]{under.m_122012_(), under.m_122019_(), under.m_122029_(), under.m_122024_()}) {
            if (level.f_46441_.m_188499_()) TempBlocks.breakBlock(level, p, false);
        }
    }

    /**
     * Which foe this part attacks: the focused target if there is one,
     * otherwise a visible enemy or foe ahead, spread across the parts by slot.
     */
    private LivingEntity prey(ServerPlayer bearer, Hands.Hand hand) {
        // While a focus is set, every hand that searches gets the same target.
        if (focus != null) return focus;
        List<LivingEntity> marks = new ArrayList<>();
        for (LivingEntity e : Hands.inFront(bearer, RANGE, CONE)) {
            if (!(e instanceof Enemy) && !HandModes.foe(bearer, e)) continue;
            if (!Hands.canSee(bearer, e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0))) continue;
            marks.add(e);
        }
        // Using slot modulo the number of marks spreads the hands over the foes; with three marks,
        // slot 4 takes marks.get(1).
        return marks.isEmpty() ? null : marks.get(hand.slot % marks.size());
    }
}
