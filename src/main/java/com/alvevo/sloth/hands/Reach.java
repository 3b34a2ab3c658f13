/*
 * Runs the player's hands on the server: key handlers (reachPressed, reachHeld, settlePress, grip,
 * gripEnd, extend) switch a hand between states, and per-tick methods (tickReaching, tickHolding,
 * tickAnchored) move it to match. State 0 is stowed, 1 reaching, 2 carrying and 3 anchored; other
 * values are left to the rest of the mod. Hands come from the per-player lists behind Hands.of and
 * HandPool, and key presses, cooldowns and pending pulls live in shared maps keyed by player UUID
 * on Hands. A grab or a landing sets heldId, and each tick carried checks the body, then carry and
 * firstWall drag it under the hand and slam hurts it against walls.
 */
package com.alvevo.sloth.hands;

import com.alvevo.authcore.api.Seize;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;
import com.alvevo.sloth.Devotion;
import com.alvevo.sloth.Digs;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.Ragdoll;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.VoxelBridge;
import com.alvevo.sloth.entity.UnseenHandEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Reach {
    /**
     * Ticks written into a hand's cooldownUntil once a held body escapes; STRUGGLE_ESCAPES_AT is
     * how many struggle calls it takes to escape.
     */
    public static final int STRUGGLE_COOLDOWN = 200;
    public static final int STRUGGLE_ESCAPES_AT = 8;
    /**
     * Fewest empty anchored hands for standOnHands to stop a fall outright rather than slow it.
     */
    public static final int HANDS_TO_STAND = 2;
    /**
     * Speed added per extend press when pushing the body toward or away from the anchors; only the
     * sign of the press is used.
     */
    public static final double LIFT = 0.38;
    public static final int DEPLOY_TICKS = 7;
    /**
     * Extra growth of the grab box when looking for items: with size 1 the box reaches 0.9 + 1.6 =
     * 2.5 blocks each way from the palm.
     */
    public static final double ITEM_FORGIVENESS = 1.6;
    public static final int HOLD_COOLDOWN = 10;
    /**
     * Multiplier on the hand's last-tick displacement at release, capped at THROW_LIMIT: a move of
     * 1.0 throws at 1.7, a move of 2.0 would give 3.4 and is cut to 2.4.
     */
    public static final double THROW = 1.7;
    public static final double THROW_LIMIT = 2.4;
    public static final double GRAPPLE_LIFT = 0.3;
    /**
     * Ticks of fall protection recorded in Hands.NO_FALL after a yank.
     */
    public static final int GRAPPLE_SAFE = 60;
    /**
     * Pull strength a yank uses when no grapple power was stored.
     */
    public static final double PULL_MIN = 1.1;
    public static final double PULL_MAX = 2.6;
    /**
     * Hand speed per tick below which a wall contact does no harm; SLAM_MOST caps the damage and
     * SLAM_GAP is the fewest ticks between two slams on one body.
     */
    public static final double SLAM_SPEED = 0.55;
    public static final double SLAM_MOST = 8.0;
    public static final int SLAM_GAP = 10;
    /**
     * Sideways offset of a hand at the shortest reach; the offset shrinks to nothing by a reach of
     * PARK_UNTIL.
     */
    public static final double PARK = 1.35;
    public static final double PARK_UNTIL = 7.0;

    /* ── throwing ─────────────────────────────────────────────────────────── */

    /**
     * The reach key going down. With shift on the first press it cancels instead: the working
     * hand is dismissed, or else a loose hand is recalled.
     */
    public static void reachPressed(ServerPlayer player) {
        UUID id = player.m_20148_();
        // True only for the first call of a hold, since keyDown creates the entry checked here;
        // shift therefore acts once per hold, not on every repeat.
        boolean down = !Hands.PRESSES.containsKey(id);
        HandKeys.keyDown(Hands.PRESSES, id, player.m_9236_().m_46467_());
        if (down && player.m_6144_()) {
            Hands.PRESSES.get(id).manual = true;
            // A working hand takes precedence; a loose hand is recalled only when none is out.
            if (working(player) != null) dismissWorking(player);
            else recallLoose(player);
            HandKeys.guardAfterCancel(player);
        }
    }

    /** Throws a hand at the crosshair while the key is held and the reach cooldown allows. */
    public static void reachHeld(ServerPlayer player) {
        if (!HandKeys.keyHeld(Hands.PRESSES, player.m_20148_(), player.m_9236_().m_46467_()))
            return;    // only a held key throws
        // Checked before the working-hand test, so the message below is not sent while cancelling
        // or cooling.
        if (HandKeys.justCancelled(player) || HandKeys.reachCooling(player)) return;

        if (working(player) != null) {
            Hands.say(player, "reauthsloth.hand.manual_out");
            return;
        }
        // The cooldown starts only when a throw is actually tried, so a press blocked by a working
        // hand does not spend it.
        HandKeys.startReachCooldown(player);
        throwAtAim(player);
    }

    /** Counts the hands a recall could bring back. */
    public static int out(Player player) {
        int n = 0;
        // Hands are counted in the order Hands.of gives them; recallable decides per hand.
        for (Hands.Hand h : Hands.of(player)) if (recallable(h)) ++n;
        return n;
    }

    public static boolean recallable(Hands.Hand h) {
        // A hand holding anything never counts, whatever its state.
        return h.heldId < 0 && recallable(h.state);
    }

    /** States a recall leaves alone. */
    public static boolean recallable(int state) {
        return switch (state) {
            case Hands.IDLE, Hands.GUARD, Hands.GATHER, Hands.DIGGING, Hands.BUILDING, Hands.REFLEX -> false;
            default -> true;
        };
    }

    /**
     * A tap of the reach key summons a hand; taps of the move and mass reach keys drive the legs.
     */
    public static void settlePress(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (HandKeys.keyTapped(Hands.PRESSES, id, player.m_9236_().m_46467_())
                && !HandKeys.justCancelled(player)) {
            // HOLD_READY is set for ten ticks only on the summon path below, and even when summon
            // then fails for lack of a free hand.
            if (HandKeys.cooling(Hands.HOLD_READY, player)) {
                // a press during the cooldown does nothing
            } else if (working(player) != null) {
                Hands.say(player, "reauthsloth.hand.manual_out");
            } else {
                HandKeys.cool(Hands.HOLD_READY, player, HOLD_COOLDOWN);
                if (!summon(player, 1.0f)) Hands.say(player, "reauthsloth.hand.none_left");
            }
        }
        // The move and mass keys are checked whatever happened with the reach key, so one call can
        // act on all three.
        long now = player.m_9236_().m_46467_();
        if (HandKeys.keyTapped(Hands.MOVE_PRESSES, id, now)) {
            // With the legs massed a move tap leaps them together; otherwise it marches.
            if (Legs.massed(player)) Legs.massLeap(player);
            else Legs.marchPressed(player);
        }
        // Every walking leg, one stomp.
        if (HandKeys.keyTapped(Hands.MASS_REACH_PRESSES, id, now)) {
            Legs.massStomp(player);
        }
    }

    /* ── working an object ────────────────────────────────────────────────── */

    /** Ticks left until dissection is ready again. */
    public static long dissectionCooldown(Player player) {
        // DISSECTION_READY holds an absolute tick: ready at 1200 with the clock at 1150 gives 50;
        // past it, or with no entry (0), the result is clamped to 0.
        return Math.max(0, Hands.DISSECTION_READY.getOrDefault(player.m_20148_(), 0L)
                - player.m_9236_().m_46467_());
    }

    public static void startDissectionCooldown(Player player) {
        // Stores the tick the cooldown ends on, which dissectionCooldown later subtracts the clock
        // from.
        Hands.DISSECTION_READY.put(player.m_20148_(),
                player.m_9236_().m_46467_() + SlothConfig.cooldown(SlothConfig.DISSECTION_COOLDOWN));
    }

    /** The nearest living entity other than the player within `reach` of the hand. */
    public static LivingEntity inReach(ServerPlayer player, Hands.Hand h, double reach) {
        LivingEntity best = null;
        double bestDist = reach * reach;
        // The query is a cube of half-width reach; comparing squared distances against reach
        // squared then keeps only the sphere inside it.
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, new AABB(h.pos, h.pos).m_82400_(reach))) {
            if (e == player || !e.m_6084_()) continue;
            double d = e.m_20182_().m_82557_(h.pos);
            // Strictly less, so of two equally near entities the first listed is kept.
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /* ── holds ────────────────────────────────────────────────────────────── */

    /** The hand out reaching (1) or carrying (2), if any. */
    public static Hands.Hand working(Player player) {
        // Returns the first such hand in list order; the key handlers treat any hit as the one
        // hand being worked.
        for (Hands.Hand h : Hands.of(player))
            if (h.state == Hands.REACHING || h.state == Hands.HOLDING) return h;
        return null;
    }

    /**
     * Reports a drop for every carried living body that has no ground within twenty blocks
     * below it.
     */
    public static void droppedFromHigh(ServerPlayer player) {
        for (Hands.Hand h : Hands.of(player)) if (h.state == Hands.HOLDING) droppedFromHigh(player, h);
    }

    private static void droppedFromHigh(ServerPlayer player, Hands.Hand h) {
        if (!(player.m_9236_().m_6815_(h.heldId) instanceof LivingEntity body)) return;
        // The ray runs twenty blocks down from the body's feet; with Fluid.ANY, water or lava
        // below counts as ground and prevents the report.
        BlockHitResult ground = player.m_9236_().m_45547_(new ClipContext(body.m_20182_(), body.m_20182_().m_82520_(0, -20, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // One DROP report per body per call; callers run this before the hand lets go.
        if (ground.m_6662_() == HitResult.Type.MISS) Moveset.report(player, Devotion.Kind.DROP, 1);
    }

    public static boolean holds(ServerPlayer player, Entity victim) {
        return holderOf(player, victim) != null;
    }

    /** Sends a free hand out of the shoulder to rest at reach length. */
    public static boolean summon(ServerPlayer player, float size) {
        // Takes a free hand at HOLD priority; false tells settlePress to say none are left.
        Hands.Hand h = HandPool.of(player).free(player, HandJob.Priority.HOLD, 0);
        if (h == null) return false;
        h.slot = Hands.slotOf(player, h);
        h.state = Hands.REACHING;
        // New hands start four blocks out; extend and easeReach change it later.
        h.length = 4.0;
        h.size = size;
        h.heldId = -1;
        h.struggle = 0;
        // Starts at the shoulder; tickReaching counts deploy down and moves it from there to the
        // rest point.
        HandMotion.put(h, UnseenHandEntity.shoulderOf(player, h.slot));
        h.flyingTo = null;  // it goes where it is put, not where it is looked at
        h.deploy = DEPLOY_TICKS;
        h.mining = null;
        h.progress = 0.0f;
        return true;
    }

    public static boolean holdingReach(Player player) {
        // True for as long as a press entry exists for the player, i.e. while the reach key is
        // held.
        return Hands.PRESSES.containsKey(player.m_20148_());
    }

    /** Releases every empty hand anchored in the world. */
    public static boolean recallWalls(ServerPlayer player) {
        List<Hands.Hand> planted = onGround(player);
        for (Hands.Hand h : planted) {
            // Mining stops before each release, so no dig is left attached to a freed hand.
            Labour.stopMining(player, h);
            Hands.release(h);
        }
        if (planted.isEmpty()) Hands.say(player, "reauthsloth.hand.none_to_recall");
        return !planted.isEmpty();
    }

    /**
     * Releases the hand in sight, unless it is an empty anchored one; otherwise the last hand
     * that is reaching, carrying or anchored with something held.
     */
    public static boolean recallLoose(ServerPlayer player) {
        Hands.Hand h = handInSight(player);
        // An empty anchored hand in sight is skipped here; such hands are recallWalls' job.
        if (h != null && h.state == Hands.ANCHORED && h.heldId < 0) h = null;
        // The loop does not break, so the last loose hand in list order is chosen.
        if (h == null) for (Hands.Hand c : Hands.of(player)) {
            boolean loose = c.state == Hands.REACHING || c.state == Hands.HOLDING
                    || c.state == Hands.ANCHORED && c.heldId >= 0;
            if (loose) h = c;
        }
        if (h == null) {
            Hands.say(player, "reauthsloth.hand.none_to_recall");
            return false;
        }
        Labour.stopMining(player, h);
        // The drop report runs before release, while the hand still holds the body.
        droppedFromHigh(player, h);
        Hands.release(h);
        return true;
    }

    /** Empty anchored hands are recalled first; without any, a loose hand is. */
    public static boolean recall(ServerPlayer player) {
        // Empty anchored hands win; a loose hand is recalled only when none are planted.
        return !onGround(player).isEmpty() ? recallWalls(player) : recallLoose(player);
    }

    public static Hands.Hand anchoredInSight(ServerPlayer player) {
        return handInSight(player, 3);
    }

    /** The nearest hand within 1.5 blocks of the player's line of sight, up to twenty blocks out. */
    public static Hands.Hand handInSight(ServerPlayer player) {
        return handInSight(player, -1);
    }

    /** A `state` of -1 accepts any state but stowed. */
    public static Hands.Hand handInSight(ServerPlayer player, int state) {
        // along is the distance of the hand's projection onto the look line and the length of the
        // remainder is its distance from that line: a hand ten blocks ahead and one block aside
        // gives along 10 and distance 1, and is accepted.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Hands.Hand pick = null;
        double dist = Double.MAX_VALUE;
        for (Hands.Hand h : Hands.of(player)) {
            if (h.state == Hands.IDLE || state >= 0 && h.state != state) continue;
            Vec3 to = h.pos.m_82546_(eye);
            double along = to.m_82526_(look);
            if (along < 0 || along > 20) continue;
            if (to.m_82546_(look.m_82490_(along)).m_82553_() > 1.5) continue;
            // The pick is the one furthest down the look line's start, not the one closest to the
            // line.
            if (along < dist) {
                dist = along;
                pick = h;
            }
        }
        return pick;
    }

    public static List<Hands.Hand> onGround(Player player) {
        List<Hands.Hand> out = new ArrayList<>();
        // Anchored hands holding a body are left out; only empty planted hands count.
        for (Hands.Hand h : Hands.of(player)) if (h.state == Hands.ANCHORED && h.heldId < 0) out.add(h);
        return out;
    }

    /** The average anchor of the given hands. */
    public static Vec3 centreOf(List<Hands.Hand> hands) {
        // Callers check the list is non-empty before calling.
        Vec3 sum = Vec3.f_82478_;
        for (Hands.Hand h : hands) sum = sum.m_82549_(h.anchor);
        return sum.m_82490_(1.0 / hands.size());
    }

    /**
     * The extend keys. While breaking or building with no hand out and no dig under way they
     * push the dig; otherwise they change the working hand's reach, or with no working hand
     * push the body away from (or toward) the anchored hands.
     */
    public static void extend(ServerPlayer player, double dir) {
        // Digs stage 0 is the case with no dig under way.
        if ((HandModes.breaking(player) || HandModes.building(player)) && working(player) == null
                && Digs.of(player).stage == 0) {
            Digs.push(player, dir);
            return;
        }
        Hands.Hand busy = working(player);
        if (busy != null) {
            // Through the same ease everything else reaches with, so it cannot snap.
            double want = busy.reachTo >= 0 ? busy.reachTo : busy.length;
            busy.reachTo = Math.max(Hands.MIN_REACH, Math.min(Hands.MAX_REACH, want + dir));
            player.m_5661_(Component.m_237110_("reauthsloth.hand.reach",
                    String.format("%.1f", busy.reachTo)).m_130940_(ChatFormatting.DARK_GRAY), true);
            return;
        }
        List<Hands.Hand> planted = onGround(player);
        if (planted.isEmpty()) return;

        Vec3 centre = centreOf(planted);
        // Direction from the anchors' centre to the player, normalised; a player exactly on the
        // centre is pushed straight up.
        Vec3 away = player.m_20182_().m_82546_(centre);
        double dist = away.m_82553_();
        away = dist < 1e-4 ? new Vec3(0, 1, 0) : away.m_82490_(1 / dist);

        // Already closer than a block to the anchors: no pulling in further.
        if (dir < 0 && dist < 1.0) return;

        // Each press adds LIFT along that direction, outward for a positive dir and inward for a
        // negative one.
        player.m_20256_(player.m_20184_().m_82549_(away.m_82490_(Math.signum(dir) * LIFT)));
        player.f_19864_ = true;
        // The same field is cleared in yank and standOnHands whenever this file pushes the player.
        player.f_19789_ = 0;
    }

    public static boolean squeezing(Player player) {
        return Hands.SQUEEZING.contains(player.m_20148_());
    }

    /**
     * Grip let go of: a carried subject is thrown with the hand's last motion.
     */
    public static void gripEnd(ServerPlayer player) {
        // Drops are reported first, while the carrying hand still holds the body.
        droppedFromHigh(player);
        // Leaving SQUEEZING also stops mining on the next tickReaching, which checks squeezing.
        Hands.SQUEEZING.remove(player.m_20148_());
        if (HandModes.breaking(player) || HandModes.building(player)) {
            Digs.release(player);
        }
        Hands.Hand h = working(player);
        if (h == null) return;
        // A hand still flying at a target is called off.
        if (h.flyingTo != null) {
            h.flyingTo = null;
            // Zeroing deploy keeps tickReaching from finishing the flight and calling land.
            h.deploy = 0;
            h.state = Hands.IDLE;
            return;
        }
        if (h.state != Hands.HOLDING) return;

        Entity e = player.m_9236_().m_6815_(h.heldId);
        if (e != null) {
            // The throw speed is how far the hand moved since the last tick (pos minus wasAt)
            // times THROW.
            Vec3 throwVel = h.pos.m_82546_(h.wasAt).m_82490_(THROW);
            if (throwVel.m_82553_() > THROW_LIMIT) {
                throwVel = throwVel.m_82541_().m_82490_(THROW_LIMIT);
            }
            e.m_20256_(throwVel);
            e.f_19864_ = true;
            if (e instanceof ServerPlayer sp) {
                // A server-side velocity change on a player is sent to that player's client with
                // this packet.
                sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(sp));
            }
        }
        // The hand stays out and reaching, now empty.
        h.state = Hands.REACHING;
        h.heldId = -1;
        h.heldFor = 0;
        h.heldFar = 0;
        h.heldFrom = null;
    }

    /**
     * The grip. While breaking or building it presses the dig. Otherwise the working hand grabs
     * an entity or an item at its palm, or is put against the block under the crosshair: opening
     * it if it has a menu, anchoring to it when not breaking. With no working hand it releases the
     * anchored hand in sight.
     */
    public static boolean grip(ServerPlayer player) {
        // Added before the mode check, so a grip in breaking mode also marks the player as
        // squeezing for mining.
        Hands.SQUEEZING.add(player.m_20148_());
        if (HandModes.breaking(player) || HandModes.building(player)) return Digs.press(player);

        Hands.Hand h = working(player);
        if (h == null) {
            // With no working hand the grip releases an anchored hand in sight, and guards against
            // the cancel being read as a new press.
            Hands.Hand anchored = anchoredInSight(player);
            if (anchored != null) {
                droppedFromHigh(player, anchored);
                Hands.release(anchored);
                HandKeys.guardAfterCancel(player);
                return true;
            }
            return false;
        }
        // Already carrying something.
        if (h.state == Hands.HOLDING) return false;

        // Grabs.
        AABB box = new AABB(h.pos, h.pos).m_82400_(0.9 * h.size);
        Entity e = nearest(player.m_9236_().m_6443_(Entity.class, box,
                v -> grabbable(v, player)), h.pos);
        // The grabbed side may refuse.
        if (e != null && Seize.refuses(e, player, "grab", h.pos)) return false;
        if (e != null) {
            h.heldId = e.m_19879_();
            h.state = Hands.HOLDING;
            h.struggle = 0;
            caught(player, e);
            return true;
        }
        // A loose item is taken before the block behind it.
        ItemEntity item = nearest(player.m_9236_().m_6443_(ItemEntity.class, box.m_82400_(ITEM_FORGIVENESS),
                Entity::m_6084_), h.pos);
        if (item != null) {
            h.heldId = item.m_19879_();
            h.state = Hands.HOLDING;
            h.struggle = 0;
            item.m_32010_(40);
            return true;
        }

        // Twenty-block ray from the eye using outline shapes with fluids ignored, so a hand can be
        // put against thin blocks but not water.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(20.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockPos pos = hit.m_82425_();
        BlockState st = player.m_9236_().m_8055_(pos);
        if (st.m_60795_()) return false;

        // The hand jumps to the hit point, and its length is set to the eye distance so later
        // easing starts from there; vel[3] is the reach velocity that easeReach drives.
        HandMotion.put(h, hit.m_82450_());
        h.length = Math.min(Hands.MAX_REACH, player.m_146892_().m_82554_(hit.m_82450_()));
        h.vel[3] = 0.0;

        if (HandModes.breaking(player)) return true;

        // A block with a menu is opened and the hand stays reaching; only other blocks are
        // anchored to.
        MenuProvider menu = st.m_60750_(player.m_9236_(), pos);
        if (menu != null) {
            player.m_5893_(menu); // a block with a menu is opened, not anchored to
            return true;
        }

        // The anchor is the contact point; tickAnchored keeps the hand on it each tick.
        h.anchor = h.pos;
        h.state = Hands.ANCHORED;
        player.m_5661_(Component.m_237115_("reauthsloth.hand.anchored")
                .m_130940_(ChatFormatting.DARK_GRAY), true);
        return true;
    }

    /** Anchors the working hand where it is. */
    public static boolean anchor(ServerPlayer player) {
        // A hand holding a body may anchor in mid-air; only an empty hand needs a block within
        // reach.
        Hands.Hand h = working(player);
        if (h == null) return false;
        // An empty hand needs a block nearby to anchor to.
        if (h.heldId < 0 && !nearSolid(player, h.pos)) {
            player.m_5661_(Component.m_237115_("reauthsloth.hand.nothing_to_hold")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return false;
        }
        h.anchor = h.pos;
        h.state = Hands.ANCHORED;
        return true;
    }

    /** True if any block within 0.8 of the point is not air. */
    public static boolean nearSolid(ServerPlayer player, Vec3 at) {
        // Covers every block position in a cube from floor(at - 0.8) to floor(at + 0.8): at (10.5,
        // 64.5, 10.5) that is x and z from 9 to 11 and y from 63 to 65, 27 blocks.
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274446_(at.m_82492_(0.8, 0.8, 0.8)),
                BlockPos.m_274446_(at.m_82520_(0.8, 0.8, 0.8)))) {
            if (!player.m_9236_().m_8055_(p).m_60795_()) return true;
        }
        return false;
    }

    public static void dismissWorking(ServerPlayer player) {
        // Stows by setting fields directly instead of calling Hands.release.
        Hands.Hand h = working(player);
        if (h != null) {
            h.state = Hands.IDLE;
            h.heldId = -1;
        }
    }

    public static void releaseAll(ServerPlayer player) {
        for (Hands.Hand h : Hands.of(player)) {
            if (h.state != Hands.IDLE) {
                h.state = Hands.IDLE;
                h.heldId = -1;
            }
        }
    }

    public static void struggle(ServerPlayer victim) {
        // Scans every owner's hands, not only one player's.
        for (var e : Hands.HANDS.entrySet()) {
            for (Hands.Hand h : e.getValue()) {
                if (h.heldId != victim.m_19879_()) continue;
                // Each call raises one hand's count and then returns; the eighth call on the same
                // hand frees the body.
                if (++h.struggle >= STRUGGLE_ESCAPES_AT) {
                    h.state = Hands.IDLE;
                    h.heldId = -1;
                    h.struggle = 0;
                    // The body that broke free is not held again at once.
                    h.cooldownUntil = victim.m_9236_().m_46467_() + STRUGGLE_COOLDOWN;
                }
                return;
            }
        }
    }

    public static void caught(ServerPlayer player, Entity victim) {
        if (!(victim instanceof LivingEntity)) return;
        // How many of the player's hands hold this victim at once.
        int held = 0;
        // Runs after heldId is set, so the hand that just grabbed counts: a first grab reports 1.
        for (Hands.Hand h : Hands.of(player)) if (h.heldId == victim.m_19879_()) ++held;
        Moveset.report(player, Devotion.Kind.HOLD_AT_ONCE, held);
    }

    public static Hands.Hand holderOf(Player owner, Entity victim) {
        // First hand in list order holding the victim, or null.
        for (Hands.Hand h : Hands.of(owner))
            if (h.heldId == victim.m_19879_()) return h;
        return null;
    }

    public static int anchoredCount(Player player) {
        int n = 0;
        for (Hands.Hand h : Hands.of(player)) if (h.state == Hands.ANCHORED) ++n;
        return n;
    }

    /** A living entity or a player ragdoll, other than the bearer. */
    public static boolean grabbable(Entity e, Player exclude) {
        // Living entities and player ragdolls qualify; dead or removed ones and the excluded
        // player never do.
        return e != exclude && e.m_6084_()
                && (e instanceof LivingEntity || e instanceof PlayerRagdollEntity);
    }

    public static List<Entity> grasped(Player player) {
        List<Entity> out = new ArrayList<>();
        // Includes anchored hands that hold something, not just carrying ones.
        for (Hands.Hand h : Hands.of(player)) {
            if (h.heldId < 0) continue;
            Entity e = player.m_9236_().m_6815_(h.heldId);
            if (e != null && grabbable(e, player)) out.add(e);
        }
        return out;
    }

    /**
     * Fires a hand at the nearest visible grabbable entity within two blocks of the line of
     * sight, up to twenty blocks out.
     */
    public static void throwAtAim(ServerPlayer player) {
        if (working(player) != null) return;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        // Candidates come from a box twenty blocks around the player's bounds and are aimed at by
        // their mid-height.
        for (Entity e : player.m_9236_().m_6443_(Entity.class, player.m_20191_().m_82400_(20.0),
                v -> grabbable(v, player))) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
            double along = to.m_82526_(look);
            if (along < 0 || along > 20) continue;
            Vec3 perp = to.m_82546_(look.m_82490_(along));
            // Up to two blocks off the look line counts, wider than handInSight's 1.5.
            if (perp.m_82553_() > 2.0) continue;
            if (along < bestDist) {
                // a wall in the way is a miss, not a hold through it
                if (!Hands.canSee(player, e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0))) continue;
                bestDist = along;
                best = e;
            }
        }
        if (best == null) {
            Hands.say(player, "reauthsloth.hand.nothing_there");
            return;
        }
        Hands.Hand h = HandPool.of(player).free(player, HandJob.Priority.HOLD, 0);
        // No message here, unlike the empty-target case above.
        if (h == null) return; // every hand is busy
        h.slot = Hands.slotOf(player, h);
        h.state = Hands.REACHING;
        h.heldId = -1;
        h.struggle = 0;
        h.size = 1.0f;
        // The hand's length becomes the distance along the look line to the target, at most
        // twenty.
        h.length = Math.min(Hands.MAX_REACH, bestDist);
        h.vel[3] = 0.0;
        // Out of the shoulder, toward what was aimed at.
        HandMotion.put(h, UnseenHandEntity.shoulderOf(player, h.slot));
        // flyingTo is read by tickReaching during deploy and cleared by land when the flight ends.
        h.flyingTo = best.m_20182_().m_82520_(0, best.m_20206_() * 0.6, 0);
        h.deploy = DEPLOY_TICKS;
    }

    /** A pending grapple pull: pushes the player along the look direction, with a minimum lift. */
    public static void yank(ServerPlayer player) {
        // Both entries are removed, so one pending pull yanks once; nothing happens without a
        // PULLING entry.
        if (!Hands.PULLING.remove(player.m_20148_())) return;
        Double held = Hands.GRAPPLE_POWER.remove(player.m_20148_());
        Vec3 dir = player.m_20154_();
        double kick = held == null ? PULL_MIN : held;
        Vec3 v = dir.m_82490_(kick);
        // The upward part is never below GRAPPLE_LIFT: looking straight down with the default kick
        // gives y -1.1, raised to 0.3.
        player.m_5997_(v.f_82479_, Math.max(GRAPPLE_LIFT, v.f_82480_), v.f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0f;
        // fall-grace that runs out on its own
        Hands.NO_FALL.put(player.m_20148_(), player.m_9236_().m_46467_() + GRAPPLE_SAFE);
    }

    /**
     * One anchored hand slows a fall; two or more, with the body within twenty blocks of their
     * centre, stop it entirely.
     */
    public static void standOnHands(ServerPlayer player) {
        List<Hands.Hand> down = onGround(player);
        // One planted hand only slows: falling faster than 0.08 in the air is cut to -0.08, with
        // horizontal speed raised by two percent.
        if (down.size() == 1) {
            Vec3 mv = player.m_20184_();
            if (mv.f_82480_ < -0.08 && !player.m_20096_()) {
                player.m_20334_(mv.f_82479_ * 1.02, -0.08, mv.f_82481_ * 1.02);
                player.f_19864_ = true;
                player.m_183634_();
            }
            return;
        }
        if (down.size() < HANDS_TO_STAND) return;

        // Two or more hands hold only while the player is within twenty blocks of their centre.
        if (player.m_20182_().m_82554_(centreOf(down)) > 20.0) return;

        Vec3 v = player.m_20184_();
        // Only downward speed is removed; rising and horizontal motion are kept.
        if (v.f_82480_ < 0.0) {
            player.m_20334_(v.f_82479_, 0.0, v.f_82481_);
            player.f_19864_ = true;
        }
        player.f_19789_ = 0.0f;
        player.m_183634_();
    }

    public static void easeReach(Hands.Hand h) {
        // reachTo of -1 is the marker that no length change is pending.
        if (h.reachTo < 0) { h.vel[3] = 0.0; return; }  // nothing commanded
        double was = h.length;
        boolean out = h.reachTo > was;
        // The spring uses a different parameter for lengthening (0.7) than for shortening (1.4).
        h.length = HandChase.damp(h.length, h.reachTo, h.vel, 3, out ? Hands.REACH_RATE : Hands.REACH_RATE_BACK);
        // Cap the change per tick, whatever the spring says.
        double most = out ? Hands.EXTEND_SPEED : Hands.RETRACT_SPEED;
        // Per-tick limit of 0.4 out and 1.2 in: from 4 toward 10 with the spring proposing 5, the
        // length only reaches 4.4 and the velocity is dropped.
        if (Math.abs(h.length - was) > most) {
            h.length = was + Math.signum(h.length - was) * most;
            h.vel[3] = 0.0;
        }
        if (h.length < Hands.MIN_REACH || h.length > Hands.MAX_REACH) {
            h.length = Math.max(Hands.MIN_REACH, Math.min(Hands.MAX_REACH, h.length));
            h.vel[3] = 0.0;
        }
        // Settled: stop easing.
        if (Math.abs(h.reachTo - h.length) < 0.01 && Math.abs(h.vel[3]) < 0.01) {
            h.length = h.reachTo;
            h.reachTo = -1;
            h.vel[3] = 0.0;
        }
    }

    public static void tickReaching(ServerPlayer player, Hands.Hand h) {
        easeReach(h);
        // The rest point follows the look every tick, even while deploying.
        h.restPos = tip(player, h.length, h.slot);

        if (h.deploy > 0) {
            h.deploy--;
            // Deployment runs from the shoulder, or the belly, to the rest point or the target.
            Vec3 from = h.belly ? UnseenHandEntity.bellyOf(player, player.m_20182_(), player.f_20883_)
                    : UnseenHandEntity.shoulderOf(player, h.slot);
            Vec3 to = h.flyingTo != null ? h.flyingTo : h.restPos;
            // deploy counts 7 down to 0, so after the first decrement t = 1/7 ≈ 0.14, eased to 1 -
            // (6/7)^3 ≈ 0.37; at 0 it is exactly 1 and the hand is on target.
            double t = 1.0 - (double) h.deploy / DEPLOY_TICKS;
            t = 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);  // lunge out fast, settle gently
            HandMotion.put(h, from.m_82549_(to.m_82546_(from).m_82490_(t)));
            h.landed = false;
            // Only a thrown hand, one with flyingTo set, lands and tries a grab; a summoned one
            // just arrives at rest.
            if (h.deploy == 0 && h.flyingTo != null) land(player, h);
            return;
        }

        // A landed swing hurts and knocks back the marked target once.
        if (Blows.swing(h)) {
            // Damage needs both a landed swing and a marked living target; clearing markId makes
            // it once per mark.
            if (h.landed && h.markId >= 0 && player.m_9236_().m_6815_(h.markId) instanceof LivingEntity target) {
                target.f_19802_ = 0;
                target.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, 4.5f));

                target.m_147240_(0.35f, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                h.markId = -1;
            }
            // While swinging the hand is left where Blows put it, and none of the resting and
            // mining below runs.
            h.landed = false;
            return;
        }

        HandMotion.put(h, h.restPos);
        h.landed = false;

        // Mine only while breaking with the grip held.
        if (HandModes.breaking(player) && squeezing(player)) {
            // Mining runs only from this resting branch, never during deploy or a swing.
            Labour.mineTick(player, h);
        } else {
            Labour.stopMining(player, h);
        }
    }

    public static void land(ServerPlayer player, Hands.Hand h) {
        h.flyingTo = null;
        // A non-zero anchor means the hand was sent to a point rather than at a body.
        if (h.anchor.m_82556_() > 1e-6) {
            // A hand sent to an anchor pins there and yanks the player.
            h.state = Hands.ANCHORED;
            HandMotion.put(h, h.anchor);
            yank(player);
            return;
        }
        AABB grab = new AABB(h.pos, h.pos).m_82400_(1.0 * h.size);
        // The first grabbable entity in the box is taken, not the nearest.
        for (Entity e : player.m_9236_().m_6443_(Entity.class, grab,
                v -> grabbable(v, player))) {
            h.heldId = e.m_19879_();
            h.state = Hands.HOLDING;
            h.struggle = 0;
            caught(player, e);
            return;
        }
        // A miss stows the hand at once.
        h.state = Hands.IDLE;
        player.m_5661_(Component.m_237115_("reauthsloth.hand.missed")
                .m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    /** Keeps a carried body hanging from the swaying hand. */
    public static void tickHolding(ServerPlayer player, Hands.Hand h) {
        Entity body = carried(player, h);
        // carried also clears the hand when the body is gone, dead or too far.
        if (body == null) return;

        gospelHold(player, h, body);

        easeReach(h);
        // Sway moves the hand first, then carry drags the body to the hand's new position.
        HandChase.sway(h, tip(player, h.length, h.slot), player.m_9236_().m_46467_());
        carry(body, h);
    }

    /** Keeps an anchored hand in place, expiring it when its life runs out, and carries what it holds. */
    public static void tickAnchored(ServerPlayer player, Hands.Hand h) {
        HandMotion.put(h, h.anchor);
        // life counts down only while positive; at 0 or below the hand never expires. A life of 1
        // is released on this tick.
        if (h.life > 0 && --h.life <= 0) {
            Hands.release(h);
            return;
        }
        if (h.heldId < 0) return;
        Entity body = carried(player, h);
        // carried leaves an anchored hand's state alone, so it is stowed here when its body is
        // lost.
        if (body == null) {
            h.state = Hands.IDLE;
            h.heldId = -1;
            return;
        }
        gospelHold(player, h, body);
        carry(body, h);
    }

    /**
     * Once a second of carrying a living body, reports how long it has been held and, after the
     * first second, how far it has been carried.
     */
    private static void gospelHold(ServerPlayer player, Hands.Hand h, Entity body) {
        // Runs only on ticks divisible by 20, once per second.
        if (!(body instanceof LivingEntity) || player.m_9236_().m_46467_() % 20 != 0) return;
        ++h.heldFor;
        Moveset.report(player, Devotion.Kind.HOLD_LONG, h.heldFor);
        if (h.heldFrom != null) {
            // Distance is added between one-second samples; the first sample only records a
            // starting point.
            h.heldFar += body.m_20182_().m_82554_(h.heldFrom);
            Moveset.report(player, Devotion.Kind.CARRY, (int) h.heldFar);
        }
        h.heldFrom = body.m_20182_();
    }

    /**
     * Strikes the target from just below its feet to above its head, with the working hand or a
     * free one.
     */
    public static void uppercut(ServerPlayer player, LivingEntity target) {
        Hands.Hand h = working(player);
        if (h == null) {
            // A hand from Hands.free, not the HandPool used by summon and throwAtAim.
            h = Hands.free(player);
            if (h == null) return;
            h.slot = Hands.slotOf(player, h);
            h.state = Hands.REACHING;
            h.size = 1.0f;
        }
        h.restPos = target.m_20182_().m_82520_(0, -0.2, 0);
        // The strike runs from 0.2 below the feet to 0.4 above the head over the 12 set in strike.
        h.strikeAt = target.m_20182_().m_82520_(0, target.m_20206_() + 0.4, 0);
        h.strike = Hands.STRIKE_TICKS;
        HandMotion.put(h, h.restPos);
    }

    /** The held entity, or null (and releasing it) if it is gone, dead or 32 blocks away. */
    public static Entity carried(ServerPlayer owner, Hands.Hand h) {
        if (h.heldId < 0) return null;
        Entity body = owner.m_9236_().m_6815_(h.heldId);
        // The limit is compared squared: 1024 is 32 blocks from the hand.
        if (body == null || !body.m_6084_() || body.m_20182_().m_82557_(h.pos) >= 32.0 * 32.0) {
            // Only a carrying hand is stowed; an anchored one keeps its state for tickAnchored to
            // handle.
            h.state = h.state == Hands.HOLDING ? 0 : h.state;
            h.heldId = -1;
            return null;
        }
        return body;
    }

    public static <T extends Entity> T nearest(List<T> list, Vec3 from) {
        // First of equally near entries wins; an empty list gives null.
        T best = null;
        double bd = Double.MAX_VALUE;
        for (T e : list) {
            double d = e.m_20182_().m_82557_(from);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /* ── wall slam ────────────────────────────────────────────────────────── */

    /** Configured slam hit multiplier. */
    public static float slamHit() {
        return SlothConfig.hit(SlothConfig.SLAM_HIT);
    }

    /**
     * Carries the held entity to hang below the hand, stopping at the first wall on the way and
     * slamming it into that wall.
     */
    public static void carry(Entity victim, Hands.Hand h) {
        // The body hangs 1.2 blocks below the palm.
        Vec3 goal = new Vec3(h.pos.f_82479_, h.pos.f_82480_ - 1.2, h.pos.f_82481_);

        Vec3 stopped = firstWall(victim, goal);
        if (stopped != null) {
            // It landed short of the hand, by the wall's width.
            slam(victim, h, goal.m_82554_(stopped));
            goal = stopped;
        }

        // Carved bodies other than players are held by the torso instead of being moved.
        if (VoxelBridge.carved(victim) && !(victim instanceof ServerPlayer)) {
            // The torso is held at goal plus 1.2, which is the palm's height.
            VoxelBridge.hold(victim, Ragdoll.Part.TORSO, goal.m_82520_(0, 1.2, 0));
            return;
        }
        // Other bodies are set at the goal with no motion, so they do not drift between ticks.
        victim.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0;
        victim.f_19864_ = true;
    }

    /** Where a straight drag from the victim toward `goal` meets the first block, backed off half a
     *  block so the body ends against the wall and not in it, or null if it meets none. */
    public static Vec3 firstWall(Entity victim, Vec3 goal) {
        // The drag is tested at the body's mid-height and not its feet, so low steps do not stop
        // it.
        Vec3 from = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
        Vec3 to = goal.m_82520_(0, victim.m_20206_() * 0.5, 0);
        if (from.m_82557_(to) < 1e-6) return null;
        BlockHitResult hit = victim.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
        Vec3 back = from.m_82546_(to);
        // Backs off half a block toward where the body came from: moving in +x and meeting a wall
        // at x 10 gives 9.5. The result is turned back into a feet position.
        back = back.m_82556_() < 1e-6 ? new Vec3(0, 0.5, 0) : back.m_82541_().m_82490_(0.5);
        Vec3 where = hit.m_82450_().m_82549_(back);
        return new Vec3(where.f_82479_, where.f_82480_ - victim.m_20206_() * 0.5, where.f_82481_);
    }

    /** The punish: moving fast into a wall hurts, instead of just being stuck. */
    public static void slam(Entity victim, Hands.Hand h, double obstruction) {
        // Speed is the hand's movement since last tick; a slow drag or an obstruction under 0.2
        // blocks does nothing.
        double speed = h.pos.m_82546_(h.wasAt).m_82553_();
        if (speed < SLAM_SPEED || obstruction < 0.2) return;

        if (victim instanceof LivingEntity living) {
            // The player whose hand holds the body deals the damage.
            Player owner = holderOf(victim);
            if (owner == null) return;

            // Damage is the speed above the threshold times the configured multiplier, capped at
            // 8: speed 1.05 with multiplier 4 gives 2.0.
            float damage = (float) Math.min(SLAM_MOST,
                    (speed - SLAM_SPEED) * slamHit());
            if (damage <= 0) return;

            // Once per impact, not once per tick held against the wall.
            long gt = victim.m_9236_().m_46467_();
            // The last slam tick is kept in the body's persistent data, so the gap holds whichever
            // hand is holding it.
            if (gt - victim.getPersistentData().m_128454_("slothSlamAt") < SLAM_GAP) return;
            victim.getPersistentData().m_128356_("slothSlamAt", gt);

            living.f_19802_ = 0;
            living.m_6469_(SlothDamage.by(victim.m_9236_(), owner), Hands.damage(owner, damage));
            if (owner instanceof ServerPlayer sp) {
                Moveset.report(sp, Devotion.Kind.WALL, 1);
                SlothNetwork.sendFx(sp, SlothNetwork.FX_SLAM,
                        victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                        (float) Math.min(1.6, 0.6 + damage * 0.12));
            }
            victim.m_9236_().m_5594_(null, victim.m_20183_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
    }

    /* ── geometry ─────────────────────────────────────────────────────────── */

    /** The player whose hand holds this entity, if any. */
    public static Player holderOf(Entity victim) {
        // Checks every player in the level; the first one with a matching hand is returned.
        for (Player p : victim.m_9236_().m_6907_()) {
            for (Hands.Hand h : Hands.of(p)) if (h.heldId == victim.m_19879_()) return p;
        }
        return null;
    }

    /**
     * The hand's rest position: `reach` blocks along the look direction, parked to the side of
     * its slot and raised while the reach is short.
     */
    public static Vec3 tip(Player player, double reach, int slot) {
        return tip(player.m_146892_(), player.m_20154_(), reach, slot);
    }

    /** The rest position from an explicit eye and look. */
    public static Vec3 tip(Vec3 eye, Vec3 look, double reach, int slot) {
        // A horizontal right vector; looking straight up or down leaves it at zero length, so a
        // fixed x axis is used instead.
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        right = right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();

        // Fully parked at the shortest reach, not at all from PARK_UNTIL out.
        double held = 1.0 - Math.min(1.0, Math.max(0.0, (reach - 1.5) / (PARK_UNTIL - 1.5)));

        // Even slots sit to the right and odd slots to the left, by up to 1.35 blocks.
        double side = (slot % 2 == 0 ? 1 : -1) * PARK * held;

        return eye.m_82549_(look.m_82490_(reach))
                .m_82549_(right.m_82490_(side))
                .m_82549_(up.m_82490_(1.0125000000000002 * held));
    }

    /**
     * Static methods only; no instances.
     */
    private Reach() {}
}
