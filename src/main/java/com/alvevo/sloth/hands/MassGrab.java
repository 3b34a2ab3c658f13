/*
 * Runs a hand job that catches one living target with two hands, holds it out in front and, on
 * command, crushes it. The static key handlers pressed, grip and right look up the player's
 * running MassGrab in its HandPool and change its fields. Each tick then picks one state in a
 * fixed order: crushing, then holding, then seeking, then idle. mark is the target being sought
 * and held is the one caught. crushing is -1 until a crush starts and then counts squeeze ticks,
 * and over tells the pool the job is finished. pressed must start the job before grip or right can
 * do anything, and let clears the hold both when the crush lands and in end.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.jobs.LoveActJob;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Mass grab. Two hands seek one target in front and hold it out ahead of the player; the crush key then has the
 * legs coil around it and, after a short squeeze, deals one heavy blow.
 *
 * <p>The hold ends when the target dies, strays too far, is crushed, or the grab is cancelled.</p>
 */
public final class MassGrab extends HandJob {
    /** Damage of the crush. */
    public static final float BLOW = 14.0F;

    // Seek: search range and cone, hand speed per tick, and catch distance.
    private static final double RANGE = 24.0D;
    /**
     * CONE is handed to Hands.inFront together with RANGE. SPEED caps how far a hand moves in one
     * seek tick. A hand catches once it is within CATCH plus half the target's m_20205_.
     */
    private static final double CONE = 2.6D;
    private static final double SPEED = 1.1D;
    private static final double CATCH = 1.0D;
    /** Held this far out front. */
    private static final double HOLD_AHEAD = 3.4D;
    /**
     * Height the hold spot is raised above the player's position.
     */
    private static final double HOLD_UP = 1.2D;

    /**
     * Ticks from the start of the crush to the blow. It is also the length of each leg's task, so
     * the coil lasts the whole squeeze.
     */
    private static final int CRUSH_TICKS = 30;
    /** Legs asked for to coil around the held target. */
    private static final int LIMBS = 4;
    /**
     * Picked when grip is pressed and kept until let runs, even after seeking stops.
     */
    private LivingEntity mark;
    private LivingEntity held;
    private boolean seeking;
    /**
     * -1 means no crush has started. From 0 it counts squeeze ticks up to CRUSH_TICKS, and a value
     * of 0 or more also blocks a second crush.
     */
    private int crushing = -1;
    /**
     * Set to true and never cleared; done() reports it so the pool ends the job.
     */
    private boolean over;

    private MassGrab() {
    }

    /**
     * Toggles the grab: cancels a running one, otherwise starts one while massed.
     */
    public static void pressed(final ServerPlayer player) {
        // A press while a grab is running cancels it, so this path never starts a second grab in
        // the same pool.
        final HandPool pool = HandPool.of(player);
        final MassGrab out = pool.find(MassGrab.class);
        if (out != null) {
            pool.stop(player, out, HandJob.EndReason.CANCELLED);
            return;
        }
        // A grab starts only while massed, and tick ends it as soon as that stops being true.
        if (!Legs.massed(player)) return;
        pool.start(player, new MassGrab(), player.m_9236_().m_46467_());
    }

    /**
     * Grip key: on press, with no one held, picks the first target in front and seeks it; on release, stops
     * seeking. Returns true while a grab with hands is running.
     */
    public static boolean grip(final ServerPlayer player, final boolean down) {
        final MassGrab out = HandPool.of(player).find(MassGrab.class);
        if (out == null || out.hands.isEmpty()) return false;
        // A new target is picked only when no one is held and no crush is running, so pressing
        // grip during a hold keeps the current target. The first entry from Hands.inFront is
        // taken, so that list's order decides who is grabbed.
        if (down && out.held == null && out.crushing < 0) {
            final List<LivingEntity> marks = Hands.inFront(player, RANGE, CONE);
            out.mark = marks.isEmpty() ? null : marks.get(0);
            out.seeking = out.mark != null;
            if (out.mark == null) player.m_5661_(Component.m_237115_("reauthsloth.mass.no_one"), true);
        } else if (!down) {
            out.seeking = false;
        }
        // Returns true even when nothing changed, so the key counts as used whenever a grab with
        // hands is running.
        return true;
    }

    /**
     * Starts the crush on a held target. Returns true while a grab is running.
     */
    public static boolean right(final ServerPlayer player) {
        final MassGrab out = HandPool.of(player).find(MassGrab.class);
        if (out == null) return false;
        // With no one held the press is used up but does nothing. Once crushing is 0 or more,
        // further presses are ignored.
        if (out.held != null && out.crushing < 0) out.crush(player);
        return true;
    }

    @Override
    public Priority priority() {
        return Priority.ATTACK;
    }

    @Override
    public int minimum() {
        return 0;
    }

    @Override
    public boolean done() {
        return this.over;
    }

    @Override
    public void start(final HandPool pool, final ServerPlayer player, final long now) {
        // LIMBS / 2 gives two passes: the first asks for a hand on side 1 and the second on side
        // -1. If the pool has no hand to give, the loop stops, so only one hand may be taken.
        for (int i = 0; i < LIMBS / 2; i++) {
            final Hands.Hand hand = pool.take(player, this, i == 0 ? 1 : -1);   // the pair that takes hold
            if (hand == null) break;
            hand.state = Hands.BARRAGE;
            hand.pose = 1;
            hand.size = 1.0F;
        }
        // With no hand at all, the job ends at once and tells the player.
        if (this.hands.isEmpty()) {
            player.m_5661_(Component.m_237115_("reauthsloth.hand.none_left"), true);
            this.over = true;
        }
    }

    @Override
    public void tick(final HandPool pool, final ServerPlayer player, final long now) {
        // Checked before everything else. When mass or every hand is lost the job only sets over,
        // and end then clears the hold.
        if (!Legs.massed(player) || this.hands.isEmpty()) {
            this.over = true;
            return;
        }
        // The target is let go here, before the state branches, once it is no longer alive or is
        // past 864 by m_20280_. During a crush this leaves held null, so squeeze then ends the job
        // with no blow.
        if (this.held != null && (!this.held.m_6084_() || this.held.m_20280_(player) > 864.0D)) this.let();

        if (this.crushing >= 0) {
            this.squeeze(pool, player);
            // The crush ends the job itself once it lands.
            return;
        }

        if (this.held != null) {
            this.hold(pool, player, now);
            return;
        }

        // If the mark dies, seeking is cleared below and the hands go back to idle.
        if (this.seeking && this.mark != null && this.mark.m_6084_()) {
            this.seek(pool, player);
            return;
        }

        this.seeking = false;
        this.idle(pool, player, now);
    }

    /**
     * Waiting: the hands hover in formation beside the body.
     */
    private void idle(final HandPool pool, final ServerPlayer player, final long now) {
        // Keeps one count per side: index 0 for side > 0 and index 1 for the rest. Each side's
        // hands therefore take formation slots 0, 1, 2 and so on.
        final int[] rank = new int[2];
        for (final Hands.Hand hand : this.hands) {
            final int side = Hands.sideOf(hand);
            hand.mirrored = side < 0;
            hand.pose = 1;
            final double[] spot = Formations.wings(rank[side > 0 ? 0 : 1]++);
            // Adds a bob of height 0.1 that follows now * 0.3. The phase is offset by slot so the
            // hands do not move together.
            spot[1] += Math.sin((now * 0.3D) + hand.slot) * 0.1D;
            pool.place(hand, HandFrames.body(player, spot, side), HandMotion.Profile.FOLLOW, 0.5D);
        }
    }

    private void seek(final HandPool pool, final ServerPlayer player) {
        // The hands aim at a point 0.55 of the target's m_20206_ above its position.
        final Vec3 at = this.mark.m_20182_().m_82520_(0.0D, this.mark.m_20206_() * 0.55D, 0.0D);
        for (final Hands.Hand hand : this.hands) {
            final Vec3 to = at.m_82546_(hand.pos);
            final double far = to.m_82553_();
            // The first hand within reach catches for the pair: every hand gets the held id, and
            // the return skips moving the rest this tick.
            if (far < CATCH + this.mark.m_20205_() * 0.5D) {
                this.held = this.mark;
                this.seeking = false;
                for (final Hands.Hand h : this.hands) h.heldId = this.held.m_19879_();
                Reach.caught(player, this.held);
                this.held.m_9236_().m_5594_(null, this.held.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.0F, 0.6F);
                return;
            }
            // Each step moves the hand along to, scaled by min(1, SPEED / far). A hand 5 away
            // moves 1.1, while one 0.5 away lands right on the spot. The 1.0E-6 floor keeps the
            // division finite.
            pool.place(hand, hand.pos.m_82549_(to.m_82490_(Math.min(1.0D, SPEED / Math.max(1.0E-6D, far)))), HandMotion.Profile.PLANT, 0.0D);
        }
    }

    private void hold(final HandPool pool, final ServerPlayer player, final long now) {
        // Pull the target to a spot out front and keep it there.
        final Vec3 look = player.m_20154_();
        // Uses the horizontal part of the look. Looking straight up or down leaves nothing, so the
        // code falls back to +z.
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        flat = flat.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
        // The spot is HOLD_AHEAD plus the target's width ahead of the player and HOLD_UP above, so
        // wider targets are held further out.
        final Vec3 there = player.m_20182_().m_82549_(flat.m_82490_(HOLD_AHEAD + this.held.m_20205_())).m_82520_(0.0D, HOLD_UP, 0.0D);
        // Sets the target's motion to 0.45 of its gap to the spot each tick, pulling it in over
        // time. A gap of 2 gives 0.9 on this tick.
        this.held.m_20256_(there.m_82546_(this.held.m_20182_()).m_82490_(0.45D));
        this.held.f_19864_ = true;
        this.held.f_19789_ = 0.0F;
        // flat turned 90 degrees in the horizontal plane. Each hand sits on its own side of the
        // chest, at half the width plus 0.3.
        final Vec3 side = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        final Vec3 chest = this.held.m_20182_().m_82520_(0.0D, this.held.m_20206_() * 0.55D, 0.0D);

        for (final Hands.Hand hand : this.hands) {
            final int s = Hands.sideOf(hand);
            hand.pose = 2;
            hand.heldId = this.held.m_19879_();
            pool.place(hand, chest.m_82549_(side.m_82490_(s * (this.held.m_20205_() * 0.5D + 0.3D))), HandMotion.Profile.FOLLOW, 0.0D);
        }
    }

    private void crush(final ServerPlayer player) {
        // Set before the legs are tasked, so later right presses see the crush as already running.
        this.crushing = 0;
        // The legs spread evenly around the target.
        int index = 0;
        // There may be fewer legs than LIMBS, so the angle step uses the real count: four legs get
        // 0, π/2, π and 3π/2. max(1, …) avoids a division by zero.
        final List<Hands.Hand> legs = Legs.legsFor(player, this.held.m_20182_(), LIMBS);
        for (final Hands.Hand leg : legs) {
            Legs.task(leg, this.held.m_19879_(), this.held.m_20182_(), CRUSH_TICKS, 0.0F, index++ * (Math.PI * 2.0D) / Math.max(1, legs.size()));
        }
        SlothNetwork.sendMassAct(player, 2);
        this.held.m_9236_().m_5594_(null, this.held.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.8F, 0.5F);
    }

    private void squeeze(final HandPool pool, final ServerPlayer player) {
        // The count goes up before the null check, so the tick count keeps moving even on the tick
        // the job ends.
        this.crushing++;
        // held is null here when the tick start let go of a dead or far target. The job then ends
        // without a blow.
        if (this.held == null) {
            this.over = true;
            return;
        }
        // Cuts the target's motion to 0.2 of itself each tick, which keeps it almost still while
        // squeezed.
        this.held.m_20256_(this.held.m_20184_().m_82490_(0.2D));
        this.held.f_19864_ = true;
        this.held.f_19789_ = 0.0F;
        // Coil the hands around the target's limbs.
        for (final Hands.Hand hand : this.hands) {
            // Hands on side > 0 coil limb 0 and the rest coil limb 1. Each hand is placed at the
            // second point LoveActJob.limb returns.
            final int limb = Hands.sideOf(hand) > 0 ? 0 : 1;
            final Vec3 end = LoveActJob.limb(this.held.m_20182_(), this.held.f_20883_, this.held.m_20205_(), this.held.m_20206_(), limb)[1];
            hand.pose = Hands.COIL;
            hand.heldId = this.held.m_19879_();
            hand.coilLimb = limb;
            pool.place(hand, end, HandMotion.Profile.FOLLOW, 0.0D);
        }
        // The blow lands on the tick crushing reaches CRUSH_TICKS, that is, on the 30th squeeze
        // call.
        if (this.crushing < CRUSH_TICKS) return;
        // The crush lands after CRUSH_TICKS.
        this.held.f_19802_ = 0;
        this.held.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, BLOW));
        this.held.m_9236_().m_5594_(null, this.held.m_20183_(), SoundEvents.f_12601_, SoundSource.PLAYERS, 1.0F, 0.5F);
        // dead is sent in the effect as 1 or 0.
        final boolean dead = !this.held.m_6084_() || this.held.m_21223_() <= 0.0F;
        SlothNetwork.sendFx(player, SlothNetwork.FX_LOVE, this.held.m_20182_().m_82520_(0.0D, this.held.m_20206_() * 0.5D, 0.0D),
                this.held.m_19879_(), dead ? 1.0F : 0.0F, this.held.m_20206_());
        Moveset.add(player, 4.0D);
        // The job always ends once the blow lands, whether or not the target died.
        this.let();
        this.over = true;
    }

    private void let() {
        // Clears only ids and targets and leaves poses alone. It can run more than once: end calls
        // it again after squeeze already has.
        for (final Hands.Hand hand : this.hands) {
            hand.heldId = -1;
            hand.coilLimb = -1;
        }
        this.held = null;
        this.mark = null;
        this.seeking = false;
    }

    @Override
    public void onHandLost(final HandPool pool, final ServerPlayer player, final Hands.Hand hand) {
        // Losing one hand does not end the job while another is still held.
        if (this.hands.isEmpty()) this.over = true;
    }

    @Override
    public void end(final HandPool pool, final ServerPlayer player, final EndReason why) {
        this.let();
    }
}
