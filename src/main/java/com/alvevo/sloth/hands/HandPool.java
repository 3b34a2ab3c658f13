/*
 * Runs one player's hand jobs each tick and decides which job holds which hand. Jobs claim hands
 * through take, which prefers a free hand and otherwise strips one from a strictly lower priority.
 * During tick, jobs ask for spots through place or pin, and solveAndMove fits those spots around
 * the bearer's body and the other present hands. Placements are cleared after each move, so a job
 * must place its hands again every tick. Afterwards, finished jobs and jobs below their minimum
 * are stopped and their hands given back.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One player's hand jobs and the placements they ask for each tick. A job
 * left with fewer hands than its minimum is ended (TOO_FEW); a higher
 * priority job may take a lower one's hand.
 */
public final class HandPool {

    /**
     * There is one pool per player id, created on first use by of and removed by forget.
     */
    private static final Map<UUID, HandPool> POOLS = new HashMap<>();

    private static final double HAND_RADIUS = 0.55;
    private static final double BODY_RADIUS = 0.70;
    private static final double MASS_BODY_RADIUS = 1.6;

    private record Placement(Hands.Hand hand, Vec3 to, HandMotion.Profile profile, double softness,
                             boolean pinned) {}

    private final List<HandJob> jobs = new ArrayList<>();
    private final List<Placement> placements = new ArrayList<>();
    /**
     * The array is grown but never shrunk, so Spot objects are reused rather than allocated each
     * tick.
     */
    private HandLayout.Spot[] spots = new HandLayout.Spot[0];    // reused frame to frame

    private HandPool() {}

    public static HandPool of(Player player) {
        return POOLS.computeIfAbsent(player.m_20148_(), id -> new HandPool());
    }

    public static void forget(ServerPlayer player) {
        HandPool pool = POOLS.remove(player.m_20148_());
        if (pool == null) return;
        // The pool leaves the map before its jobs end, so a later call to of gets a fresh, empty
        // pool.
        pool.stopAll(player, HandJob.EndReason.DEACTIVATED);
    }

    public void start(ServerPlayer bearer, HandJob job, long now) {
        jobs.add(job);
        job.start(this, bearer, now);
    }

    /** The first live job of this kind, if any. */
    public <T extends HandJob> T find(Class<T> type) {
        for (HandJob j : jobs) if (type.isInstance(j)) return type.cast(j);
        return null;
    }

    public List<HandJob> jobs() {
        return jobs;
    }

    /** Hand a running job's hands to another. */
    public void transfer(HandJob from, HandJob to) {
        // The loop walks a copy because the source list shrinks inside it. Hands change owner
        // directly without give, so they are neither released nor reset.
        for (Hands.Hand h : new ArrayList<>(from.hands())) {
            from.hands().remove(h);
            h.job = to;
            to.hands().add(h);
        }
    }

    public void stop(ServerPlayer bearer, HandJob job, HandJob.EndReason why) {
        // Removing first makes stop idempotent: a job already stopped, or never started here, is
        // ignored, so end never runs twice for it.
        if (!jobs.remove(job)) return;
        finish(bearer, job, why);
    }

    public void stopAll(ServerPlayer bearer, HandJob.EndReason why) {
        for (HandJob job : new ArrayList<>(jobs)) stop(bearer, job, why);
    }

    private void finish(ServerPlayer bearer, HandJob job, HandJob.EndReason why) {
        try {
            job.end(this, bearer, why);
        } catch (RuntimeException e) {
            SlothMod.LOGGER.error("A hand job failed to end", e);    // the hands are given back regardless
        }
        for (Hands.Hand hand : new ArrayList<>(job.hands())) give(job, hand);
    }

    /** Take a free hand on the given side; else take one from a lower-priority job or stance. */
    public Hands.Hand take(ServerPlayer bearer, HandJob job, int side) {
        Hands.Hand hand = Hands.freeOn(bearer, side);
        if (hand == null) hand = takeFromBelow(bearer, job);
        if (hand == null) return null;
        hand.job = job;
        job.hands().add(hand);
        return hand;
    }

    /** Any free hand on the side, or one stripped from a lower level; not assigned to a job. */
    public Hands.Hand free(ServerPlayer bearer, HandJob.Priority urgency, int side) {
        Hands.Hand hand = Hands.freeOn(bearer, side);
        return hand != null ? hand : takeFromBelow(bearer, urgency);
    }

    private Hands.Hand takeFromBelow(ServerPlayer bearer, HandJob by) {
        return takeFromBelow(bearer, by.priority());
    }

    private Hands.Hand takeFromBelow(ServerPlayer bearer, HandJob.Priority urgency) {
        // Levels are walked from the lowest ordinal up, and reaching the urgency's level ends the
        // search, so a lower ordinal means lower priority. A job at the lowest level can never
        // steal.
        for (HandJob.Priority level : HandJob.Priority.values()) {
            if (level.ordinal() >= urgency.ordinal()) return null;   // only lower levels give in
            for (HandJob lower : jobs) {
                if (lower.priority() != level || lower.hands().isEmpty()) continue;
                // At each level, jobs are tried in start order and give up their newest hand.
                // onHandLost runs after give, so the job's list no longer holds the hand.
                Hands.Hand stolen = lower.hands().get(lower.hands().size() - 1);   // last added first
                give(lower, stolen);
                lower.onHandLost(this, bearer, stolen);
                return Hands.wake(bearer, stolen);
            }
            // Jobless hands in a stance at this level can be taken too.
            for (Hands.Hand hand : Hands.of(bearer)) {
                // Jobless stance hands are taken only when no job at this level had a hand, and
                // their mining is stopped before release.
                if (hand.job != null || levelOf(hand) != level) continue;
                Labour.stopMining(bearer, hand);
                Hands.release(hand);
                return Hands.wake(bearer, hand);
            }
        }
        return null;
    }

    /** The pool level a jobless hand belongs to by its state, or null. */
    private static HandJob.Priority levelOf(Hands.Hand hand) {
        if (hand.state == Hands.GATHER || hand.state == Hands.DIGGING
                || hand.state == Hands.BUILDING) return HandJob.Priority.LABOUR;
        if (hand.state == Hands.REFLEX || hand.state == Hands.TAUNT) return HandJob.Priority.WATCH;
        // Any other state yields null, so those jobless hands are never stripped.
        return null;
    }

    /** Releases the hand. */
    public void let(ServerPlayer bearer, Hands.Hand hand) {
        Hands.release(hand);
    }

    /** Takes the hand off the job and, if it was still the job's, resets and releases it. */
    public void give(HandJob job, Hands.Hand hand) {
        job.hands().remove(hand);
        // If another job has already claimed the hand, it is only dropped from this job's list and
        // left as its new owner set it.
        if (hand.job == job) {
            hand.job = null;
            hand.pose = -1;
            hand.fixedPlace = false;
            hand.facing = false;
            hand.fromGround = false;
            Hands.release(hand);
        }
    }

    public void place(Hands.Hand hand, Vec3 to, HandMotion.Profile profile, double softness) {
        placements.add(new Placement(hand, to, profile, softness, false));
    }

    /** Pin the hand at a spot: plant profile, no softness, pinned in the layout. */
    public void pin(Hands.Hand hand, Vec3 to) {
        placements.add(new Placement(hand, to, HandMotion.Profile.PLANT, 0, true));
    }

    /** Drop hands the jobs no longer hold, tick the jobs, move the hands, then end finished jobs. */
    public void tick(ServerPlayer bearer, long now) {
        // With no jobs and no pending placements there is nothing to move, so the layout pass is
        // skipped.
        if (jobs.isEmpty() && placements.isEmpty()) return;
        for (HandJob job : new ArrayList<>(jobs)) {
            for (Hands.Hand h : new ArrayList<>(job.hands())) {
                // A hand whose owner field points elsewhere was taken by another job, and state 0
                // means it is gone. Only a hand still owned here has its job and pose cleared, but
                // the job is told about the loss either way.
                if (h.job != job || h.state == Hands.IDLE) {   // taken by another job, or gone
                    job.hands().remove(h);
                    if (h.job == job) {
                        h.job = null;
                        h.pose = -1;
                        h.fixedPlace = false;
                    }
                    job.onHandLost(this, bearer, h);
                }
            }
            try {
                job.tick(this, bearer, now);
            } catch (RuntimeException e) {
                SlothMod.LOGGER.error("A hand job failed, ending it", e);   // one failing job must not stop the rest
                stop(bearer, job, HandJob.EndReason.CANCELLED);
            }
        }
        // Layout runs once for all jobs' placements, so hands of different jobs are spaced against
        // each other.
        solveAndMove(bearer, now);
        placements.clear();
        for (HandJob job : new ArrayList<>(jobs)) {
            try {
                job.afterMove(this, bearer, now);
            } catch (RuntimeException e) {
                SlothMod.LOGGER.error("A hand job failed, ending it", e);
                stop(bearer, job, HandJob.EndReason.CANCELLED);
                continue;
            }
            // Done is checked before the hand count, so a finished job ends as FINISHED even if it
            // also lost hands.
            if (job.done()) stop(bearer, job, HandJob.EndReason.FINISHED);
            else if (job.hands().size() < job.minimum()) stop(bearer, job, HandJob.EndReason.TOO_FEW);
        }
    }

    private void solveAndMove(ServerPlayer bearer, long now) {
        Hands.Hand[] all = Hands.of(bearer);
        // Each placement needs a spot, and each present hand without a placement needs an obstacle
        // spot; for example, 3 placements and 8 hands reserve 11.
        int need = placements.size() + all.length;
        if (spots.length < need) {
            HandLayout.Spot[] grown = new HandLayout.Spot[need];
            for (int i = 0; i < need; i++) grown[i] = i < spots.length ? spots[i] : new HandLayout.Spot();
            spots = grown;
        }
        int count = 0;
        // Placements fill spots from index 0 in list order, which lets the loop after solving read
        // spot i back as placement i.
        for (Placement pl : placements) {   // the jobs' wanted spots: they move
            Vec3 to = pl.to();
            spots[count++].set(to.f_82479_, to.f_82480_, to.f_82481_, HAND_RADIUS * pl.hand().size, pl.softness(),
                    pl.pinned());
        }
        for (Hands.Hand hand : all) {   // every other present hand: fixed obstacle
            if (hand.state == Hands.IDLE || hasPlacement(hand)) continue;
            // Obstacles have softness 0 and are pinned, so the solver moves only the placed hands
            // around them. The radius scales with size, so a size 2 hand blocks 1.1.
            spots[count++].set(hand.pos.f_82479_, hand.pos.f_82480_, hand.pos.f_82481_, HAND_RADIUS * hand.size, 0, true);
        }
        // A massed bearer takes a wider body.
        double bodyRadius = Legs.massed(bearer) ? MASS_BODY_RADIUS : BODY_RADIUS;
        HandLayout.solve(spots, count, bearer.m_20185_(), bearer.m_20186_(), bearer.m_20186_() + bearer.m_20206_(),
                bearer.m_20189_(), bodyRadius);
        for (int i = 0; i < placements.size(); i++) {
            Placement pl = placements.get(i);
            Vec3 to = new Vec3(spots[i].x, spots[i].y, spots[i].z);
            // restPos records the solved spot, while the move itself may get only partway there
            // this tick, depending on the profile.
            pl.hand().restPos = to;   // where the hand settles
            HandMotion.move(pl.hand(), to, pl.profile(), now);
        }
    }

    private boolean hasPlacement(Hands.Hand hand) {
        for (Placement pl : placements) if (pl.hand() == hand) return true;
        return false;
    }
}
