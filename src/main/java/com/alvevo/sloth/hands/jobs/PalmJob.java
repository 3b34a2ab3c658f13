/*
 * Lifts the bearer on a large hand that is re-placed just under their feet every tick and turns
 * toward their direction of travel, with more spare hands at higher stages. start takes the palm
 * and the extras from the pool and turns floating on; tick keeps the palm under the player, counts
 * the ride toward a landing and drives the extras. strike gives a target to a resting extra, which
 * tickExtras flies out, resolves through blow and brings back. The brake countdown is the only end
 * signal: done() is true once it reaches zero, after which end clears floating and grants a safe
 * landing.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.SpringKey;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sloth Palm: a large hand rises under the bearer's feet and carries them, turning with their
 * movement. From stage 2 on, spare hands wait beside the bearer, facing where they look; each can be
 * sent out at what the bearer aims at, strikes there, and returns to its ready spot.
 */
public final class PalmJob extends HandJob {

    /** Ticks of riding before the palm lands on its own (below stage 3). */
    private static final int LIFE = 160;
    /**
     * RISE is how many ticks the palm is placed with the SNAP profile before switching to PLANT,
     * BRAKE is the length of the landing countdown, and SAFE is passed to SpringKey.safeLanding
     * when the job ends.
     */
    private static final int RISE = 6, BRAKE = 10, SAFE = 40;
    private static final float SIZE = 2.2f;
    private static final float EXTRA_SIZE = 1.6f;
    /** How far below the bearer's feet the palm sits. */
    public static final double UNDER = 0.12;

    /**
     * STRIKE_REACH bounds both the creature search and the look ray used to pick a strike target;
     * STRIKE_RADIUS is how far the box that blow damages reaches from the hand on each axis.
     */
    private static final double STRIKE_REACH = 14.0, STRIKE_RADIUS = 1.6;
    /**
     * A flying extra strikes after STRIKE_TIMEOUT ticks even if it never got within 1.2 of its
     * target, then spends STRIKE_BACK ticks returning before it can be sent again.
     */
    private static final int STRIKE_TIMEOUT = 25, STRIKE_BACK = 8;

    private int age;
    /**
     * -1 while riding, a positive countdown while landing, 0 when the job is done; once set it
     * only ever moves downward.
     */
    private int brake = -1;
    /**
     * Null when the pool had no hand to give; tick then treats the ride as over.
     */
    private Hands.Hand palm;
    private final List<Extra> extras = new ArrayList<>();

    /** A spare hand on the palm: held ready, sent out to strike, then brought back. */
    private static final class Extra {
        final Hands.Hand hand;
        Vec3 to;        // the strike target, else null = resting
        int t;          // ticks into the current strike phase
        boolean back;   // true once it has struck and is returning

        Extra(Hands.Hand hand) { this.hand = hand; }
    }

    @Override public Priority priority() { return Priority.BODY; }

    @Override public boolean done() { return brake == 0; }

    @Override
    public void start(HandPool pool, ServerPlayer player, long gameTime) {
        palm = pool.take(player, this, 0);
        if (palm == null) return;
        palm.state = Hands.PALM;
        palm.pose = 25;
        palm.size = SIZE;
        palm.yaw = player.m_146908_();
        palm.fromGround = true;
        // One spare hand per stage above 1: stage 1 gives none, stage 3 gives two, on alternating
        // sides (1, then -1, then 1). Taking stops at the first hand the pool cannot supply, so
        // fewer may appear.
        int more = Math.max(0, Moveset.stageOf(player) - 1);
        for (int i = 0; i < more; i++) {
            Hands.Hand hand = pool.take(player, this, i % 2 == 0 ? 1 : -1);
            if (hand == null) break;
            hand.state = Hands.COLOSSUS;
            hand.pose = 8;
            hand.size = EXTRA_SIZE;
            hand.fromGround = true;
            extras.add(new Extra(hand));
        }
        Hands.floating(player, "palm", true);
        SlothNetwork.sendMove(player, 1, 0f);
    }

    /** True once the palm has started landing. */
    public boolean landing() { return brake >= 0; }

    /** Starts the landing brake, once. */
    public void land(ServerPlayer player) {
        if (brake >= 0) return;         // already landing
        // Nothing else happens here; done() turns true once tick has counted this down BRAKE
        // times.
        brake = BRAKE;
        SlothNetwork.sendMove(player, 2, 0f);
    }

    /** Sends the next resting spare hand at what the bearer aims at; false if none is free. */
    public boolean strike(ServerPlayer player) {
        for (Extra extra : extras) {
            // Skips extras already mid-strike and extras whose hand is no longer in this job's
            // hands, so a lost hand is never sent; the first remaining one is used.
            if (extra.to != null || !hands.contains(extra.hand)) continue;
            // Aim at a creature ahead first, else at the block (or the far point) along the look.
            List<LivingEntity> aims = Hands.inFront(player, STRIKE_REACH, 2.0);
            if (!aims.isEmpty()) {
                LivingEntity prey = aims.get(0);
                // Aims at half the height of the first creature Hands.inFront returns.
                extra.to = prey.m_20182_().m_82520_(0, prey.m_20206_() * 0.5, 0);
            } else {
                Vec3 eye = player.m_146892_();
                Vec3 far = eye.m_82549_(player.m_20154_().m_82490_(STRIKE_REACH));
                BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, far,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                // With nothing in the way the target is the far end of the STRIKE_REACH ray from
                // the eyes, otherwise the block hit point, so a sent hand always has a target.
                extra.to = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
            }
            // Starting from t = 0 gives the flight its full STRIKE_TIMEOUT before the blow is
            // forced.
            extra.t = 0;
            extra.back = false;
            return true;
        }
        return false;
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer player, Hands.Hand lost) {
        // Only spare hands are dropped here; losing the palm is noticed in tick through the
        // hands.contains check.
        extras.removeIf(extra -> extra.hand == lost);
    }

    @Override
    public void tick(HandPool pool, ServerPlayer player, long gameTime) {
        // With the palm gone the job ends at once: a brake of -1 becomes 1 and is counted to 0 in
        // the same tick, while a landing already under way keeps counting down.
        if (palm == null || !hands.contains(palm)) {
            if (brake < 0) brake = 1;
            if (brake > 0) brake--;
            return;
        }

        age++;
        // Below stage 3 the ride ends after LIFE ticks.
        if (age >= LIFE && Moveset.stageOf(player) < 3) land(player);
        // Counting down in the same tick that land was called means a timed-out ride is done ten
        // ticks later, counting this one; at stage 3 or higher only land or losing the palm ends
        // it.
        if (brake > 0) brake--;

        player.f_19789_ = 0f;       // no fall damage builds up while riding
        // The palm target is recomputed from the player's current position every tick, UNDER below
        // it, so the hand follows the rider.
        Vec3 under = player.m_20182_().m_82520_(0, -UNDER, 0);
        // age starts at 1 here, so ages 1 to 5 place the palm with SNAP and later ticks with
        // PLANT.
        pool.place(palm, under, age < RISE ? HandMotion.Profile.SNAP : HandMotion.Profile.PLANT, 0);

        Vec3 move = Hands.moved(player);
        // Moves with a squared length up to 0.0004 leave the yaw alone, so standing still does not
        // turn the palm.
        if (move.m_82556_() > 0.0004) {
            float faceYaw = (float) Math.toDegrees(Math.atan2(-move.f_82479_, move.f_82481_));
            // Eases halfway toward the travel direction each tick: a 60° gap closes to 30°, then
            // 15°.
            palm.yaw += Mth.m_14177_(faceYaw - palm.yaw) * 0.5f;
        }

        tickExtras(pool, player);
    }

    /** Resting hands hover beside the bearer facing their look; a striking hand flies out, hits, then returns. */
    private void tickExtras(HandPool pool, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, -look.f_82481_));
        // Counts hands already placed per side, slot 0 for the positive side and 1 otherwise, so
        // each further hand on a side gets a larger offset.
        int[] rank = new int[2];
        for (Extra extra : extras) {
            Hands.Hand hand = extra.hand;
            int side = Hands.sideOf(hand);
            int k = rank[side > 0 ? 0 : 1]++;
            // Offsets grow with k: the first hand on a side uses {2.1, 0.4, -0.5}, the second
            // {3.0, 1.2, -1.0}, so paired hands do not overlap.
            Vec3 ready = HandFrames.look(player,
                    new double[] {2.1 + k * 0.9, 0.4 + k * 0.8, -0.5 - k * 0.5}, side);
            if (extra.to == null) {                 // resting, tracking the bearer's facing
                hand.facing = true;
                hand.yaw = yaw;
                hand.pose = 8;
                pool.place(hand, ready, HandMotion.Profile.FOLLOW, 0.5);
                continue;
            }
            extra.t++;
            hand.facing = false;
            if (!extra.back) {                      // fly to the target
                hand.pose = 4;
                pool.place(hand, extra.to, HandMotion.Profile.FLY, 0);
                // The blow fires within 1.2 of the target or after more than STRIKE_TIMEOUT ticks
                // of flight, so an unreachable target still gets a blow wherever the hand ended
                // up; t restarts for the return.
                if (hand.pos.m_82554_(extra.to) < 1.2 || extra.t > STRIKE_TIMEOUT) {
                    blow(player, hand);
                    extra.back = true;
                    extra.t = 0;
                }
            } else {                                // back to the ready spot, then rest again
                hand.pose = 8;
                pool.place(hand, ready, HandMotion.Profile.FOLLOW, 0.5);
                // The return is timed, not distance-checked: after STRIKE_BACK ticks the extra
                // counts as resting and can be sent again wherever it is.
                if (extra.t >= STRIKE_BACK) {
                    extra.to = null;
                    extra.back = false;
                }
            }
        }
    }

    /** Damages and knocks back everything around the hand, then a boom at its position. */
    private static void blow(ServerPlayer player, Hands.Hand hand) {
        for (LivingEntity target : player.m_9236_().m_45976_(LivingEntity.class,
                new AABB(hand.pos, hand.pos).m_82400_(STRIKE_RADIUS))) {
            // The bearer can fall inside the box, so they are skipped.
            if (target == player) continue;
            // Reset so blows landing close together from several hands all deal damage.
            target.f_19802_ = 0;
            target.m_6469_(SlothDamage.by(player.m_9236_(), player),
                    Hands.damage(player, Strike.barrageHit()));
            // The push uses the player-minus-target x and z differences as its direction, with
            // strength 1.2.
            target.m_147240_(1.2f, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
        }
        Strike.boom(player, hand.pos, 0.5f, 1.0f);
    }

    @Override
    public void end(HandPool pool, ServerPlayer player, EndReason why) {
        Hands.floating(player, "palm", false);
        SlothNetwork.sendMove(player, 0, 0f);
        // Runs for every end reason, so a timeout, a landing or a lost palm all clear the "palm"
        // floating flag and call safeLanding with SAFE.
        SpringKey.safeLanding(player, SAFE);
    }
}
