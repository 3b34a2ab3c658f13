/*
 * Lets hands on a player be wounded and cut off, then drop and vanish, on a server tick loop. Four
 * entry points (struck, hurtAlong, projectiles and explosion) each find the hands a blow reaches
 * and pass them to hurt, which adds to the hand's wounds. Once the wounds reach the hand's health,
 * hurt calls cut, which marks the hand severed (state 28). From then on tickSevered must be called
 * once per tick to drop, land, smoke and finally free the slot. All of this state lives on the
 * shared Hands.Hand objects, and the hit tests reduce the arm to a segment measured with closest.
 */
package com.alvevo.sloth;

import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.jobs.DeliriumJob;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hand you can cut off, and a function to cut it off with.
 *
 * <p>The hand is given a health of {@code SlothConfig.HAND_HEALTH * max(1, size)} and a
 * position along its arm, measured from the shoulder. Damage falling on a hand is added
 * to its wounds. At full wounds the hand is <b>severed</b>: it drops, lies where it fell,
 * smokes, and is gone.
 *
 * <p>A cut-off hand is not an entity: it is moved with {@link HandMotion}, falls until it
 * meets the ground or the time runs out, and is then cleared from its slot.
 *
 * <p>Four things can take a hand:
 * <ul>
 *   <li>{@link #struck} &mdash; one player swinging at another player's hand.</li>
 *   <li>{@link #projectiles} &mdash; a projectile whose flight this tick crosses a hand.</li>
 *   <li>{@link #explosion} &mdash; every hand within reach of the blast.</li>
 *   <li>{@link #hurtAlong} &mdash; anything that hits along a straight segment.</li>
 * </ul>
 *
 * <p>This class does no work at all when {@code HAND_HEALTH} is 0 or less.
 *
 * <p><b>The geometry.</b> An arm is a cylinder of radius {@link #ARM_RADIUS} from the
 * shoulder to the hand, and the hand at its end adds {@link #HAND_RADIUS} scaled by the
 * hand's size. Every hit test is that shape against a segment, which is what
 * {@link #closest} solves; {@link #main} checks it on a few cases.
 */
public final class Severing {

    /** How long a cut hand lies on the ground before it starts to smoke, ticks. */
    private static final int SMOKE_AFTER = 30;

    /** How long a cut hand can lie on the ground before it goes, ticks. */
    private static final int GONE_AFTER = 36;

    /** How long it can fall before it is stopped where it is, ticks. */
    private static final int FALL_MOST = 100;

    /**
     * Applied each falling tick in tickSevered as fall = fall * DRAG minus GRAVITY in y, so a hand
     * thrown up at 0.22 has 0.1356 the next tick, then 0.0529, then -0.0282: it peaks within three
     * ticks.
     */
    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;

    /** The radius of an arm. */
    private static final double ARM_RADIUS = 0.35;

    /** The radius of a hand at full size; a bigger hand is easier to hit. */
    private static final double HAND_RADIUS = 0.45;

    /**
     * Only static members; instances are never made.
     */
    private Severing() {}

    /**
     * Every public entry point checks this first, so a HAND_HEALTH of 0 or less turns off
     * wounding, cutting and the projectile scan.
     */
    public static boolean on() {
        return SlothConfig.HAND_HEALTH.get() > 0.0;
    }

    /**
     * How much it takes to cut this hand off, scaled by how big it is. A big hand is a
     * big target.
     */
    public static float health(Hands.Hand hand) {
        // The size only raises health, never lowers it: with HAND_HEALTH 10, a hand of size 2
        // needs 20 and one of size 0.5 still needs 10.
        return (float) (SlothConfig.HAND_HEALTH.get() * Math.max(1f, hand.size));
    }

    /**
     * A hand can be cut off when it is present, not already cut off, mostly faded in,
     * and not too small.
     */
    public static boolean cuttable(Hands.Hand hand) {
        // State 0 is an empty slot and 28 a severed hand, as cut and tickSevered set them, so a
        // severed hand can never be wounded or cut twice.
        return hand.state != Hands.IDLE
                && hand.state != Hands.SEVERED
                && hand.fade > 0.5f
                && hand.size > 0.3f;
    }

    /**
     * The shoulder the hand's arm starts from, from which everything along the arm is
     * measured.
     */
    public static Vec3 shoulder(ServerPlayer bearer, Hands.Hand hand) {
        // Every along-the-arm value (cutAt, closest's s) is a fraction of the segment from this
        // point to hand.pos.
        return UnseenHandEntity.shoulderOf(bearer, hand.slot);
    }

    /** The point on the arm {@code t} of the way from the shoulder to the hand. */
    public static Vec3 along(ServerPlayer bearer, Hands.Hand hand, double t) {
        Vec3 from = shoulder(bearer, hand);
        // A t of 0 gives the shoulder and 1 gives hand.pos; values between are linear, so 0.5 is
        // the arm's midpoint.
        return from.m_82549_(hand.pos.m_82546_(from).m_82490_(t));
    }

    // ----------------------------------------------------------------------------------
    // Taking the damage
    // ----------------------------------------------------------------------------------

    /**
     * Wounds a hand struck {@code along} of the way from the shoulder to the hand.
     *
     * <p>Returns whether this cut the hand off. The bearer's own blows do not count.
     */
    public static boolean hurt(ServerPlayer bearer, Hands.Hand hand, float damage,
                                float along, Entity by, Vec3 push) {
        // Zero, negative or disabled damage leaves the wounds untouched; NaN damage passes this
        // test.
        if (!on() || !cuttable(hand) || damage <= 0) return false;
        // Checked by identity, so only a blow whose source entity is the bearer is ignored.
        if (by == bearer) return false;

        // Wounds accumulate across calls and are only reset to 0 when a severed hand disappears in
        // tickSevered.
        hand.wounds += damage;
        // The cut point is pinned between 0.12 and 0.97, so a blow at 1.0 lands at 0.97 and one at
        // 0.0 at 0.12; cut later reads cutAt to place its effects.
        hand.cutAt = (float) Math.max(0.12, Math.min(0.97, along));
        Vec3 at = Severing.along(bearer, hand, hand.cutAt);

        // Written as a negated less-than so that a NaN wound total also counts as a cut.
        if (!(hand.wounds < health(hand))) {
            cut(bearer, hand, push);
            return true;
        }

        // Not off yet, but it has been noticed: a hit on a hand is a hit the bearer feels.
        SlothNetwork.sendFx(bearer, SlothNetwork.FX_NICK, at,
                hand.wounds / health(hand));
        // Played at the struck point on the arm, not at the bearer, with volume and pitch both
        // 0.6.
        bearer.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12386_,
                SoundSource.PLAYERS, 0.6f, 0.6f);
        return false;
    }

    /**
     * Takes the hand off.
     *
     * <p>The hand leaves its job, drops what it was holding, and begins to fall.
     */
    public static void cut(ServerPlayer bearer, Hands.Hand hand, Vec3 push) {
        // Take it off whatever job it was doing, and let the job know it lost a hand.
        HandJob job = hand.job;
        // The job is detached before onHandLost runs, so the job never sees this hand in its own
        // hand list during the callback.
        if (job != null) {
            job.hands().remove(hand);
            hand.job = null;
            job.onHandLost(HandPool.of(bearer), bearer, hand);
        }

        // Computed before hand.pos changes, so the cut effects appear where the arm was struck.
        Vec3 at = along(bearer, hand, hand.cutAt);

        // The hand lets go of what it held and tracked, and gives up tool, fingers, palm and pose,
        // so nothing else steers it while it falls.
        hand.heldId = -1;
        hand.markId = -1;
        hand.state = Hands.SEVERED; // severed
        hand.pose = -1; // Nothing to track: it has left the arm.
        hand.fixedPlace = true;
        hand.facing = false;
        hand.fingers = null;
        hand.palm = null;
        hand.tool = 0;
        // severedAge counts ticks from the cut; a landedAt of -1 tells tickSevered the hand is
        // still falling.
        hand.severedAge = 0;
        hand.landedAt = -1;

        // The hand was going somewhere when it was cut, and it does not lose that.
        Vec3 was = hand.pos.m_82546_(hand.wasAt);
        // A missing or near-zero push gives no shove, which avoids scaling a zero-length
        // direction.
        Vec3 shove = (push == null || push.m_82556_() < 1.0e-6)
                ? Vec3.f_82478_ : push.m_82541_().m_82490_(0.25);
        // Fall velocity is half the hand's last movement plus a 0.25 shove along the blow plus
        // 0.22 upward; a still hand with no push starts at (0, 0.22, 0).
        hand.fall = was.m_82490_(0.5).m_82549_(shove).m_82520_(0.0, 0.22, 0.0);

        long now = bearer.m_9236_().m_46467_();
        // Blocks the slot for the longest possible fall and lie plus the cooldown; with a 100-tick
        // cooldown that is 236 ticks after the cut, and tickSevered shortens it once the hand is
        // gone.
        hand.cooldownUntil = now + FALL_MOST + GONE_AFTER + SlothConfig.CUT_COOLDOWN.get();

        // Two sounds at the cut.
        bearer.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        // Two overlapping sounds with different pitches (0.7 and 0.5).
        bearer.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12389_,
                SoundSource.PLAYERS, 1.0f, 0.5f);

        // Tell the client to show the cut.
        SlothNetwork.sendFx(bearer, SlothNetwork.FX_CUT,
                at, hand.slot, hand.cutAt, hand.size);

        // Sent only to the bearer; the true flag is passed with the red translated message.
        bearer.m_5661_(
                Component.m_237115_("reauthsloth.hand.cut").m_130940_(ChatFormatting.DARK_RED),
                true);
    }

    /**
     * Moves a severed hand on by one server tick: it falls until it lands, lies there,
     * smokes, and is then cleared from its slot.
     */
    public static void tickSevered(ServerPlayer bearer, Hands.Hand hand) {
        // Counted on every call, falling or lying, so both FALL_MOST and the lying time are
        // measured in calls to this method.
        hand.severedAge++;

        // Each falling tick traces from the current position to the next one against block
        // colliders, ignoring fluids, so a fast hand cannot pass through a thin floor.
        if (hand.landedAt < 0) {
            Vec3 next = hand.pos.m_82549_(hand.fall);
            BlockHitResult hit = bearer.m_9236_().m_45547_(new ClipContext(
                    hand.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, bearer));

            // A hand that has fallen FALL_MOST ticks without hitting a block stops where it is,
            // which ends falls into the void or over deep drops.
            if (hit.m_6662_() == HitResult.Type.BLOCK || hand.severedAge >= FALL_MOST) {
                // On a block the hand rests 0.12 times its size above the hit point, e.g. 0.12 up
                // for a size-1 hand.
                Vec3 rest = hit.m_6662_() == HitResult.Type.BLOCK
                        ? hit.m_82450_().m_82520_(0.0, 0.12 * hand.size, 0.0)
                        : hand.pos;
                HandMotion.put(hand, rest);
                // Recording the landing tick switches every later call to the lying branch below.
                hand.landedAt = hand.severedAge;

                // A hand hitting a floor is a slap, not a splash.
                bearer.m_9236_().m_6263_(null, rest.f_82479_, rest.f_82480_, rest.f_82481_,
                        SoundEvents.f_12388_, SoundSource.PLAYERS, 0.9f, 0.6f);
            } else {
                HandMotion.put(hand, next);
                // Velocity is updated after the move, so the first fall step uses the velocity set
                // by cut.
                hand.fall = hand.fall.m_82490_(DRAG).m_82520_(0.0, -GRAVITY, 0.0);
            }
            return;
        }

        // Lying there. Smoke first, and then it is not there at all.
        int lying = hand.severedAge - hand.landedAt;
        // An exact comparison, so the smoke effect is sent once, on the thirtieth tick after
        // landing.
        if (lying == SMOKE_AFTER) {
            SlothNetwork.sendFx(bearer, SlothNetwork.FX_SMOKE, hand.pos, hand.size);
        }
        // Six ticks after the smoke the hand is cleared: state 0 empties the slot, and wounds go
        // back to 0 for the next hand.
        if (lying >= GONE_AFTER) {
            // Gone: the slot is free again once the cooldown has passed.
            hand.state = Hands.IDLE;
            hand.fade = 0f;
            hand.fixedPlace = false;
            hand.wounds = 0f;
            // Overwrites the longer bound set in cut, so the slot is blocked for exactly the
            // configured cooldown from now.
            hand.cooldownUntil = bearer.m_9236_().m_46467_() + SlothConfig.CUT_COOLDOWN.get();
        }
    }

    // ----------------------------------------------------------------------------------
    // The four ways in
    // ----------------------------------------------------------------------------------

    /**
     * A swing at another player's hand.
     *
     * <p>The attacker names the bearer, the hand's slot and the place along the arm. The
     * hand has to exist on the bearer and be cuttable, and the struck point has to be
     * within reach of the attacker's eyes.
     */
    public static void struck(ServerPlayer attacker, int bearerId, int slot, float along) {
        // The bearer is looked up by id and must be a ServerPlayer other than the attacker; any
        // other id is ignored.
        if (!on()) return;
        if (!(attacker.m_9236_().m_6815_(bearerId) instanceof ServerPlayer bearer)) return;
        if (bearer == attacker) return;

        // handIn can return a severed hand, which the cuttable test turns away.
        Hands.Hand hand = handIn(bearer, slot);
        if (hand == null || !cuttable(hand)) return;

        // The reach check uses along clamped to 0..1, but the raw value is passed to hurt, which
        // applies its own 0.12..0.97 clamp.
        Vec3 at = along(bearer, hand, Math.max(0f, Math.min(1f, along)));

        // Reach from the attacker's eyes, with some slack for the hand's size.
        double reach = attacker.m_7500_() ? 6.0 : 4.5;
        // The allowance adds 1.5 and the hand's size to the base reach: a non-m_7500_ attacker and
        // a size-1 hand gives 4.5 + 1.5 + 1 = 7.0.
        if (attacker.m_146892_().m_82554_(at) > reach + 1.5 + hand.size) return;

        // The strength is read before m_36334_ is called.
        float strength = attacker.m_36403_(0.5f);
        attacker.m_36334_();
        // A full-strength swing (1.0) deals the whole attribute value; at 0.5 it deals 0.2 + 0.25
        // * 0.8 = 0.4 of it.
        float damage = (float) attacker.m_21133_(Attributes.f_22281_)
                * (0.2f + strength * strength * 0.8f);

        hurt(bearer, hand, damage, along, attacker, attacker.m_20154_());
    }

    /**
     * A hit along a path.
     *
     * <p>Traces the segment from {@code from} to {@code to} and wounds every hand it
     * passes close to, each with the full damage. Reports how many it cut off.
     */
    public static int hurtAlong(Entity by, Vec3 from, Vec3 to, float damage) {
        if (!on() || !(by.m_9236_() instanceof ServerLevel level)) return 0;

        int cut = 0;
        // Bearers within 22 of the segment's box are checked, which leaves room for the arm length
        // between a bearer and their hands.
        AABB box = new AABB(from, to).m_82400_(22.0);
        for (ServerPlayer bearer : level.m_45976_(ServerPlayer.class, box)) {
            for (Hands.Hand hand : Hands.of(bearer)) {
                if (!cuttable(hand)) continue;

                double[] near = closest(shoulder(bearer, hand), hand.pos, from, to);
                // The hand's own radius only counts when the closest point is past 0.8 of the arm:
                // for a size-1 hand that gives 0.8 at s = 0.9 and 0.35 at s = 0.5.
                double reach = ARM_RADIUS + (near[0] > 0.8 ? HAND_RADIUS * hand.size : 0.0);
                if (near[1] > reach) continue;

                // The push is the segment's direction, and the closest point's s becomes the cut
                // point.
                if (hurt(bearer, hand, damage, (float) near[0], by, to.m_82546_(from))) {
                    cut++;
                }
            }
        }
        return cut;
    }

    /**
     * Projectiles crossing a hand.
     *
     * <p>Projectiles move far in one tick, so this tests the whole segment a projectile
     * covers this tick rather than its position. A projectile that hits a hand is removed.
     */
    public static void projectiles(ServerPlayer bearer) {
        if (!on()) return;

        Hands.Hand[] hands = Hands.of(bearer);
        boolean any = false;
        // With no cuttable hand, the bearer is not scanned for projectiles at all.
        for (Hands.Hand hand : hands) if (cuttable(hand)) { any = true; break; }
        if (!any) return;

        for (Projectile shot : bearer.m_9236_().m_45976_(Projectile.class,
                bearer.m_20191_().m_82400_(24.0))) {
            // Skips shots failing m_6084_ and shots whose m_19749_ is the bearer.
            if (!shot.m_6084_() || shot.m_19749_() == bearer) continue;

            Vec3 v = shot.m_20184_();
            // A shot whose velocity measure is under 0.04 is skipped before any hand is tested.
            if (v.m_82556_() < 0.04) continue;
            // A slow arrow that can be picked up is taken as spent.
            if (shot instanceof AbstractArrow arrow
                    && arrow.f_36705_ != AbstractArrow.Pickup.DISALLOWED
                    && v.m_82556_() < 0.05) continue;

            Vec3 from = shot.m_20182_();
            Vec3 to = from.m_82549_(v);

            for (Hands.Hand hand : hands) {
                if (!cuttable(hand)) continue;
                // Hands in states 8 or 13, hands whose markId is this shot's id, and hands on a
                // DeliriumJob are passed over.
                if (hand.state == Hands.GUARD) continue;
                if (hand.state == Hands.REFLEX) continue;
                if (hand.markId == shot.m_19879_()) continue;
                if (hand.job instanceof DeliriumJob) continue;

                double[] near = closest(shoulder(bearer, hand), hand.pos, from, to);
                double reach = ARM_RADIUS + (near[0] > 0.8 ? HAND_RADIUS * hand.size : 0.0);
                if (near[1] > reach) continue;

                float damage;
                if (shot instanceof AbstractArrow arrow) {
                    // Arrow damage rounds up: a speed of 3 and a value of 2 give 6, and a speed of
                    // 2.1 gives 5.
                    damage = (float) Math.ceil(v.m_82553_() * arrow.m_36789_());
                } else if (shot instanceof AbstractHurtingProjectile) {
                    damage = 6f;
                } else {
                    damage = 3f;
                }

                // The blow is credited to the shot's m_19749_ when there is one, otherwise to the
                // shot itself.
                hurt(bearer, hand, damage, (float) near[0],
                        shot.m_19749_() == null ? shot : shot.m_19749_(), v);
                // The projectile is spent and hits no other hand.
                shot.m_146870_();
                break;
            }
        }
    }

    /**
     * An explosion.
     *
     * <p>Every cuttable hand within twice the radius of the centre is wounded, with damage
     * falling off linearly from the centre to the edge of that reach.
     */
    public static void explosion(ServerLevel level, Vec3 at, float radius, Entity by) {
        if (!on()) return;

        // Hands are reached up to twice the radius; the player search adds 20 more so a bearer
        // farther out can still have a hand inside it.
        double reach = radius * 2.0;
        for (ServerPlayer bearer : level.m_45976_(ServerPlayer.class,
                new AABB(at, at).m_82400_(reach + 20.0))) {
            for (Hands.Hand hand : Hands.of(bearer)) {
                if (!cuttable(hand)) continue;

                double distance = hand.pos.m_82554_(at);
                if (distance > reach) continue;

                // Falls linearly to zero at the edge: radius 4 gives reach 8, and a hand 2 away
                // takes 16 * 0.75 = 12; a hand exactly at reach takes 0, which hurt rejects.
                float damage = (float) (radius * 4.0 * (1.0 - distance / reach));
                // Explosions always cut at 0.8 along the arm and push away from the centre.
                hurt(bearer, hand, damage, 0.8f, by, hand.pos.m_82546_(at));
            }
        }
    }

    private static Hands.Hand handIn(Player bearer, int slot) {
        for (Hands.Hand hand : Hands.of(bearer)) {
            // The first matching slot wins, and any non-empty state, including severed, matches.
            if (hand.slot == slot && hand.state != Hands.IDLE) return hand;
        }
        return null;
    }

    // ----------------------------------------------------------------------------------
    // Geometry
    // ----------------------------------------------------------------------------------

    /**
     * Closest approach between two segments in 3D.
     *
     * <p>Returns {@code [s, distance]}, where {@code s} is a 0..1 position along
     * {@code [a1, a2]}. Every hit test here is the arm against a segment, so it is
     * written once, in the Ericson-style closed form, with both parameters clamped to
     * their segments.
     */
    public static double[] closest(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2) {
        Vec3 d1 = a2.m_82546_(a1);
        Vec3 d2 = b2.m_82546_(b1);
        Vec3 r = a1.m_82546_(b1);

        // a and e are the squared lengths; a value under 1e-9 treats that segment as a single
        // point.
        double a = d1.m_82526_(d1);  // |d1|^2
        double e = d2.m_82526_(d2);  // |d2|^2
        double f = d2.m_82526_(r);

        double s;
        double t;

        if (a < 1.0e-9 && e < 1.0e-9) {
            s = 0.0;
            t = 0.0;
        } else if (a < 1.0e-9) {
            s = 0.0;
            // With the arm a point, t is the clamped projection of that point onto the other
            // segment.
            t = clamp(f / e);
        } else {
            double c = d1.m_82526_(r);
            if (e < 1.0e-9) {
                t = 0.0;
                s = clamp(-c / a);
            } else {
                double b = d1.m_82526_(d2);
                double denom = a * e - b * b;

                // A near-zero denom means the segments are parallel, so s starts at 0 and t is
                // found from it; the parallel test in main gets s = 0, then t below 0 is clamped
                // and s becomes 0.2, giving distance 2.
                s = denom < 1.0e-9 ? 0.0 : clamp((b * f - c * e) / denom);

                // Now clamp t, and recompute s for the clamped t.
                t = (b * s + f) / e;
                if (t < 0.0) {
                    t = 0.0;
                    s = clamp(-c / a);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = clamp((b - c) / a);
                }
            }
        }

        Vec3 p1 = a1.m_82549_(d1.m_82490_(s));
        Vec3 p2 = b1.m_82549_(d2.m_82490_(t));
        // Only s along the first segment and the distance are returned; t is dropped.
        return new double[] { s, p1.m_82554_(p2) };
    }

    private static double clamp(double v) {
        // Keeps both segment parameters within 0..1.
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    /**
     * The cases that matter, checked.
     *
     * <p>Each one is a pair of segments with the place along the first and the distance
     * it should give.
     */
    public static void main(String[] args) {
        // Run on its own, outside a game, to check closest; it prints ok only if every case
        // passes.
        double[] r;

        // Two that cross, where they cross: 0.7 of the way along the arm.
        r = closest(new Vec3(0, 0, 0), new Vec3(10, 0, 0),
                new Vec3(7, 5, 0), new Vec3(7, -5, 0));
        check(Math.abs(r[0] - 0.7) < 1e-6 && r[1] < 1e-6, "crossing blow");

        // A miss, past the end of the hand's segment.
        r = closest(new Vec3(0, 0, 0), new Vec3(10, 0, 0),
                new Vec3(11, 1, -3), new Vec3(11, 1, 3));
        check(Math.abs(r[0] - 1.0) < 1e-6 && Math.abs(r[1] - Math.sqrt(2)) < 1e-6,
                "past the hand");

        // Parallel, off to one side.
        r = closest(new Vec3(0, 0, 0), new Vec3(10, 0, 0),
                new Vec3(2, 2, 0), new Vec3(5, 2, 0));
        check(Math.abs(r[1] - 2.0) < 1e-6, "parallel");

        // A short segment near the shoulder end, 0.2 off the arm.
        r = closest(new Vec3(0, 0, 0), new Vec3(10, 0, 0),
                new Vec3(1, 0.2, 0), new Vec3(1, 0.3, 0));
        check(Math.abs(r[0] - 0.1) < 1e-6 && Math.abs(r[1] - 0.2) < 1e-6, "near the shoulder");

        System.out.println("Severing.closest: ok");
    }

    private static void check(boolean ok, String what) {
        // Any failed case stops the run with the case's name as the message.
        if (!ok) throw new AssertionError(what);
    }
}
