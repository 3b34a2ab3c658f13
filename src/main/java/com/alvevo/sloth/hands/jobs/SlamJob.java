/*
 * Grabs one creature and smashes it into the floor through a three-phase state machine in tick,
 * with each beat's damage applied in afterMove. start picks the victim and takes a hand; FLY
 * steers the hand to it, BEAT swings it up and down in 13-tick cycles and flags the smash tick in
 * landed, and afterMove reads that flag to apply damage, booms, effects and a crater. DROP
 * releases the hold and returns the hand to the pool. The Charged methods report one fixed use
 * with no charging.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.world.TempBlocks;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.Strike;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Slam: a hand flies to the first creature in the cone ahead, grabs it, and beats it against the
 * ground {@code beats} times before letting go. Each beat damages it, booms and cracks the floor.
 * Authority spend 0.6.
 */
public final class SlamJob extends HandJob implements Charged {

    private enum Phase { FLY, BEAT, DROP }

    /**
     * RANGE and CONE feed Hands.inFront; CATCH plus half the victim's width is the grab distance;
     * FLY is the hand's travel per tick and LIFT the peak height of a beat.
     */
    private static final double RANGE = 14, CONE = 3.0, CATCH = 1.4;
    private static final double FLY = 1.3, LIFT = 3.2;
    private static final int UP = 7, DOWN = 3, REST = 3;        // ticks: rise, smash, settle
    private static final int GIVE_UP = 30;                      // ticks to reach the victim before giving up

    private final int beats;                                    // at least 1
    private Phase phase = Phase.FLY;
    private Hands.Hand hand;
    private LivingEntity victim;
    private int age, beat;
    private Vec3 ground;
    private boolean landed;                                     // next afterMove call is a smash

    /**
     * Zero or negative counts become a single beat.
     */
    public SlamJob(int beats) { this.beats = Math.max(1, beats); }

    @Override public Priority priority() { return Priority.ATTACK; }

    /**
     * Also true right away when start found nobody or the pool had no hand, since hand stays null.
     */
    @Override public boolean done() { return hand == null || phase == Phase.DROP && age > DOWN * 2; }

    @Override public boolean charging() { return false; }

    @Override public void held(ServerPlayer player, int heldTicks) {}

    @Override public int release(ServerPlayer player) { return 0; }

    @Override public int count() { return 1; }

    @Override public int cap() { return 1; }

    @Override
    public void start(HandPool pool, ServerPlayer player, long gameTime) {
        List<LivingEntity> in = Hands.inFront(player, RANGE, CONE);
        // With no creature in range the player is told, and no hand is taken or authority spent.
        if (in.isEmpty()) { Hands.say(player, "reauthsloth.slam.nobody"); return; }
        victim = in.get(0);
        hand = pool.take(player, this, 1);
        if (hand == null) return;
        hand.state = Hands.BARRAGE;
        hand.pose = 1;
        hand.size = 1.35f;
        // The cost is paid only once a hand was obtained.
        SlothAuthority.spentWhole(player, Faces.Strike.SLAM, 0.6);
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer player, Hands.Hand lost) {
        if (lost == hand) hand = null;
    }

    @Override
    public void tick(HandPool pool, ServerPlayer player, long gameTime) {
        // age counts ticks in the current phase; it is zeroed on entering BEAT and after the last
        // beat, but not when FLY gives up.
        age++;
        if (hand == null) return;
        // A dead or missing victim sends any phase straight to DROP, which releases the hold.
        if (victim == null || !victim.m_6084_()) phase = Phase.DROP;

        switch (phase) {
            case FLY -> {
                Vec3 at = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.55, 0);
                // E.g. a creature 0.6 wide is grabbed within 1.4 + 0.3 = 1.7 of its point at 0.55
                // of its height.
                if (at.m_82554_(hand.pos) < CATCH + victim.m_20205_() * 0.5) {
                    phase = Phase.BEAT; age = 0;
                    hand.pose = 2;
                    hand.heldId = victim.m_19879_();
                    hand.struggle = 0;
                    Reach.caught(player, victim);
                    // The floor height is found once at the grab and reused for every beat, so the
                    // victim's bouncing does not shift where beats land.
                    ground = floorUnder(player, victim.m_20182_());
                    break;
                }
                // After more than GIVE_UP ticks of chasing, age is already past DOWN * 2, so DROP
                // returns the hand on the next tick.
                if (age > GIVE_UP) { phase = Phase.DROP; break; }
                Vec3 d = at.m_82546_(hand.pos);
                double len = d.m_82553_();
                // Moves at most FLY per tick straight at the target and lands exactly on it when
                // closer.
                pool.place(hand, len <= FLY ? at : hand.pos.m_82549_(d.m_82490_(FLY / len)),
                        HandMotion.Profile.PLANT, 0);
            }
            case BEAT -> {
                // One cycle is 13 ticks: 0 to 6 rising, 7 to 9 falling, 10 to 12 resting at the
                // floor.
                int t = age % (UP + DOWN + REST);
                double lift;
                if (t < UP) {
                    double u = t / (double) UP;
                    // E.g. t = 3: u ≈ 0.43 and lift ≈ 3.2 × 0.67 ≈ 2.15, fast at first and slowing
                    // near the top.
                    lift = LIFT * (1 - (1 - u) * (1 - u));          // rise, easing into the top
                } else if (t < UP + DOWN) {
                    double u = (t - UP) / (double) DOWN;
                    // Falls slowly then fast: t = 8 gives lift ≈ 3.08, t = 9 gives ≈ 2.25.
                    lift = LIFT * (1 - u * u * u);                  // the drop, hard at the end
                } else lift = 0;
                // The smash is flagged on t = 9, the last falling tick, and afterMove clears the
                // flag.
                if (t == UP + DOWN - 1) landed = true;               // smash frame -> afterMove
                // The hand follows the victim's x and z but keeps the stored floor height, falling
                // back to the victim's position if no floor was found.
                Vec3 base = ground == null ? victim.m_20182_() : new Vec3(victim.m_20185_(), ground.f_82480_, victim.m_20189_());
                Vec3 at = base.m_82520_(0, victim.m_20206_() * 0.55 + lift, 0);
                pool.place(hand, at, HandMotion.Profile.PLANT, 0);
                Reach.carry(victim, hand);
                victim.f_19789_ = 0f;                                // no fall damage builds up while carried
            }
            case DROP -> {
                hand.heldId = -1;
                // Holds for ages 1 to 6 while drifting up 0.4 per tick, then returns the hand;
                // done() turns true at the same age.
                if (age > DOWN * 2) pool.give(this, hand);
                else pool.place(hand, hand.pos.m_82520_(0, 0.4, 0), HandMotion.Profile.TRAVEL, 0);
            }
            default -> {}
        }
    }

    /** Each landed beat: damage, a boom, and a crater under the victim. */
    @Override
    public void afterMove(HandPool pool, ServerPlayer player, long gameTime) {
        // landed is cleared first, so each flagged smash is applied once even if this runs again.
        if (!landed || victim == null || hand == null) return;
        landed = false;
        beat++;
        victim.f_19802_ = 0;                                // every beat lands
        victim.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, Strike.barrageHit() * 0.6f));
        // The impact point uses the floor height under the victim, so the crater forms there even
        // when the victim is above it.
        Vec3 at = new Vec3(victim.m_20185_(), ground == null ? victim.m_20186_() : ground.f_82480_, victim.m_20189_());
        // The last boom argument and the effect size grow with beat: on beat 3 they are 0.85 and
        // 2.35.
        Strike.boom(player, at, 0.9f, 0.7f + beat * 0.05f);
        SlothNetwork.sendFx(player, SlothNetwork.FX_SLAM, at, 1.6f + beat * 0.25f);
        crack(player, at);
        // A kill ends the beating.
        if (!victim.m_6084_() || victim.m_21223_() <= 0f) {
            SlothNetwork.sendFx(player, SlothNetwork.FX_FLAT, victim.m_20182_(),
                    victim.m_19879_(), 0.55f);
            beat = beats;   // drop through to the final lift
        }
        // Reached after the final beat or a kill: DROP with age 0 gives the six-tick wait, and 0.5
        // is added to the victim's upward velocity.
        if (beat >= beats) {
            // Last beat: let go and toss the victim up.
            phase = Phase.DROP; age = 0;
            victim.m_20256_(victim.m_20184_().m_82520_(0, 0.5, 0));
            victim.f_19864_ = true;
        }
    }

    /** Breaks the block under the landing point and the cross around it; the corners only at random. */
    private static void crack(ServerPlayer player, Vec3 at) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Takes the block containing the point 0.5 below the impact point.
        BlockPos center = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The centre and its four side neighbours always break; each corner breaks when the
            // random boolean is false, so about half of them. Only the centre passes true as the
            // last argument.
            if (Math.abs(dx) + Math.abs(dz) <= 1 || !level.f_46441_.m_188499_())
                TempBlocks.breakBlock(level, center.m_7918_(dx, 0, dz), dx == 0 && dz == 0);
        }
    }

    private static Vec3 floorUnder(ServerPlayer player, Vec3 from) {
        // Casts from 0.5 above the position to 12 below; with no block in that span the position
        // itself is returned.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from.m_82520_(0, 0.5, 0),
                from.m_82520_(0, -12, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : from;
    }
}
