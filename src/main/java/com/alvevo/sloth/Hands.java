/*
 * Keeps per-player state for a body's unseen hands in static maps and sets keyed by the player's
 * UUID, and advances all of it once per server tick. Each player owns one fixed array of Hand
 * records; free, freeOn and wake hand out idle slots inside the number that budget allows, tick
 * moves each hand according to its state, and tooManyOut lets go of working hands past that
 * number. tick also runs the presses, modes, pool, fall guard and the canvas entity whose id is
 * sent to the client. forget must run when a player leaves, or every map keeps the player's
 * entries.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.Compatibility;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.Blows;
import com.alvevo.sloth.hands.HandChase;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Labour;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.Reflexes;
import com.alvevo.sloth.hands.SpringKey;
import com.alvevo.sloth.hands.Strike;
import com.alvevo.sloth.hands.Taunt;
import com.alvevo.sloth.hands.jobs.WatchJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Operator utilities for the unseen hands.
 */
public final class Hands {

    /** Size of every body's hand array. */
    public static final int MAX_HANDS = 32;
    /** Hands a Sloth body has before compatibility adds any. */
    public static final int MIN_HANDS = 10;
    /** Hands lent away per finger. */
    public static final int HANDS_PER_FINGER = 5;
    /** Fewest hands a Sloth body keeps, however many are lent away. */
    public static final int HANDS_FLOOR = HANDS_PER_FINGER;
    public static final double MAX_REACH = 20;
    public static final double SLIP = 3.0;
    public static final double MIN_REACH = 1.5;

    // ---- state ---------------------------------------------------------------
    public static final int IDLE = 0;
    public static final int REACHING = 1;
    public static final int HOLDING = 2;
    public static final int ANCHORED = 3;
    public static final int BARRAGE = 4;
    public static final int DISSECT_OPEN = 21;
    public static final int DISSECT_GRIP = 22;
    public static final int DISSECT_BRACE = 23;
    public static final int DISSECT_RECOIL = 24;
    public static final int PALM_CARRY = 25;
    public static final int PALM = 5;
    public static final int ON_GROUND = 6;
    public static final int GATHER = 9;
    public static final int SPRINT = 11;
    public static final int BUILDING = 12;
    public static final int REFLEX = 13;
    public static final int TAUNT = 14;
    public static final int COLOSSUS = 15;
    public static final int LEGION = 16;
    public static final int SPRING = 17;
    public static final int MASS_STAND = 18;
    public static final int MASS_AIR = 19;
    public static final int MAUL = 20;
    public static final int MARCH_EDGE = 26;
    public static final int MARCH_POST = 27;
    public static final int SEVERED = 28;
    public static final int COIL = 29;

    /** Least hands a body has at each stage. */
    public static final int[] FACE_HANDS = {0, 15, 20, 30};

    public static final Map<UUID, Press> MOVE_PRESSES = new HashMap<>();
    public static final Map<UUID, Press> MASS_REACH_PRESSES = new HashMap<>();
    public static final int DIGGING = 10;
    public static final int GUARD = 8;
    public static final int BREAKING = 7;

    /**
     * One mutable record per hand slot, reused for the life of the player's array; wake resets
     * most fields when the slot is put to work, and retire only clears mining and fade.
     */
    public static final class Hand {
        /**
         * Holds one of the state constants above; 0 is IDLE, so a new record starts at rest.
         */
        public int state = IDLE;
        public double length = 3.0;
        public double reachTo = -1.0;
        public float size = 1.0f;
        public float hit = 0.0f;
        public float knock = 0.35f;
        public int bounces = 0;
        public int heldId = -1;
        public int coilLimb = -1;
        /**
         * World position, moved through HandMotion.put; wake and snap set it to the slot's
         * shoulder.
         */
        public Vec3 pos = Vec3.f_82478_;
        public Vec3 anchor = Vec3.f_82478_;
        public final MassGait.Leg leg = new MassGait.Leg();
        public int taskMark = -1;
        public int taskLife = 0;
        public int taskSpan = 0;
        public Vec3 taskPlace = Vec3.f_82478_;
        public long cooldownUntil = 0L;
        public int struggle = 0;
        public int life = 0;
        public int slot = 0;
        public int stance = 0;
        public Vec3 wasAt = Vec3.f_82478_;
        public float fade = 0.0f;
        public BlockPos mining = null;
        public float progress = 0.0f;
        public double fanSide;
        public double fanUp;
        public double fanOut;
        public int markId = -1;
        public Vec3 restPos = Vec3.f_82478_;
        public Vec3 strikeAt = null;
        public int strike = 0;
        public int strikeFor = STRIKE_TICKS;
        public Vec3 swingFrom = null;
        public boolean landed = false;
        public boolean facing = false;
        public boolean mirrored = false;
        public int tool = 0;
        public boolean belly = false;
        public boolean fromGround = false;
        public float yaw = 0.0f;
        public int deploy = 0;
        public Vec3 flyingTo = null;
        /**
         * Cleared to zeros by wake; its four entries are used only outside this class.
         */
        public final double[] vel = new double[4];
        public HandJob job;
        public int heldFor;
        public double heldFar;
        public Vec3 heldFrom;
        public int pose = -1;
        public Vec3 fingers;
        public Vec3 palm;
        public boolean fixedPlace;
        /**
         * Starts at Long.MIN_VALUE rather than 0, and wake restores that value.
         */
        public long chasedAt = Long.MIN_VALUE;
        public float wounds;
        public float cutAt = 0.85f;
        public Vec3 fall = Vec3.f_82478_;
        public int severedAge;
        public int landedAt = -1;

        /** Free to be put to work: resting and off cooldown. */
        public boolean idle(long now) {
            // cooldownUntil is a game time, so a hand whose cooldown ends at tick 100 counts as
            // idle from tick 100 on.
            return state == IDLE && now >= cooldownUntil;
        }
    }

    /**
     * Filled lazily by of with MAX_HANDS records per player and emptied only by forget.
     */
    public static final Map<UUID, Hand[]> HANDS = new HashMap<>();
    /**
     * At most one canvas entity per player; canvas replaces it when it is removed, changes level
     * or no hand is shown.
     */
    public static final Map<UUID, UnseenHandEntity> CANVASES = new HashMap<>();

    /**
     * Compares by identity, so a canvas that has been replaced in CANVASES is no longer recognised
     * even though it has the same owner.
     */
    public static boolean isCanvas(UnseenHandEntity canvas) {
        return canvas.ownerId() != null && CANVASES.get(canvas.ownerId()) == canvas;
    }

    /**
     * Last dimension and block position seen by jumped, one entry per player.
     */
    public static final Map<UUID, GlobalPos> LAST_AT = new HashMap<>();

    /** How far you can move between ticks before the hands snap back. */
    public static final double JUMP = 32;

    /** True when the player changed dimension or moved farther than {@link #JUMP} since last tick. */
    public static boolean jumped(ServerPlayer player) {
        // The position is a block position in the player's current dimension, so moves within one
        // block are not seen.
        GlobalPos now = GlobalPos.m_122643_(player.m_9236_().m_46472_(), player.m_20183_());
        // put both stores this tick's position and returns the previous one, so jumped must be
        // called once per tick; tick does this, and a second call in the same tick would compare
        // against the position just stored and report no jump.
        GlobalPos was = LAST_AT.put(player.m_20148_(), now);
        // The first call for a player returns false. Distances are compared squared against 32 *
        // 32 = 1024, so a 33-block move counts as a jump and a 32-block move does not.
        return was != null
                && (!was.m_122640_().equals(now.m_122640_()) || was.m_122646_().m_123331_(now.m_122646_()) > JUMP * JUMP);
    }

    /**
     * Players whose client has been sent hands; tick uses it to send the no-hands message only
     * once after the canvas goes away.
     */
    public static final Set<UUID> DESCRIBED = new HashSet<>();
    public static final Map<UUID, Long> DISSECTION_READY = new HashMap<>();
    public static final Set<UUID> BREAK_MODE = new HashSet<>();
    public static final Set<UUID> GATHER_MODE = new HashSet<>();
    public static final Set<UUID> GUARD_MODE = new HashSet<>();
    public static final Set<UUID> BUILD_MODE = new HashSet<>();
    public static final Set<UUID> MARCH_MODE = new HashSet<>();
    public static final Set<UUID> BUILD_REPLACE = new HashSet<>();
    public static final Set<UUID> BREAK_TOOL_GATE = new HashSet<>();
    public static final Set<UUID> SQUEEZING = new HashSet<>();
    public static final float FADE_TICKS = 6.0f;
    public static final int STRIKE_TICKS = 12;
    public static final int BARRAGE_FISTS = 8;
    public static final int BARRAGE_TICKS = 7;
    public static final int BARRAGE_STAGGER = 2;
    public static final Map<UUID, Press> BARRAGE_PRESSES = new HashMap<>();
    public static final Map<UUID, Press> BARRAGE2_PRESSES = new HashMap<>();
    public static final int BARRAGE_AFTER = 8;

    public static final class Press {
        public long downAt;
        public long lastTick;
        public boolean manual;
    }

    public static final Map<UUID, Press> PRESSES = new HashMap<>();
    public static final Map<UUID, Press> PALM_PRESSES = new HashMap<>();
    public static final Map<UUID, Long> PALM_READY = new HashMap<>();
    public static final Map<UUID, Long> REACH_READY = new HashMap<>();
    public static final Map<UUID, Long> HOLD_READY = new HashMap<>();
    public static final Map<UUID, Long> CANCEL_GUARDED = new HashMap<>();

    /**
     * Shows the translation key in dark gray; snap sends its own message in the same form.
     */
    public static void say(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    public static final Map<UUID, Map<Integer, Long>> FOES = new HashMap<>();
    public static final int RESERVE = 1;

    private Hands() {} // static utilities

    /** The index of this hand in the player's array; 0 when it isn't there. */
    public static int slotOf(Player player, Hand h) {
        // A missing hand and the hand in slot 0 both give 0, so callers cannot tell them apart.
        Hand[] arr = of(player);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == h) return i;
        }
        return 0;
    }

    /** Even slots are one side (1), odd slots the other (-1). */
    public static int sideOf(Hand h) {
        return h.slot % 2 == 0 ? 1 : -1;
    }

    /** How many hands this body may field right now. */
    public static int budget(Player player) {
        // A body without Sloth always gets exactly one hand.
        if (!SlothAuthority.isSloth(player)) return 1;
        int fit = Compatibility.get(player, SlothAuthority.SLOTH);
        int span = MAX_HANDS - MIN_HANDS;
        // Compatibility is scaled over the 22 hands between MIN_HANDS and MAX_HANDS and clamped to
        // that span: at 50 compatibility round(22 * 0.5) = 11, giving 21 hands.
        int grown = MIN_HANDS + Math.max(0, Math.min(span, Math.round(span * fit / 100.0f)));
        // The stage sets a lower bound, which indexes FACE_HANDS, so the stage must be 0 to 3; at
        // stage 3 the 21 hands above rise to 30.
        if (player instanceof ServerPlayer sp) grown = Math.max(grown, FACE_HANDS[Moveset.stageOf(sp)]);
        int lent = Fingers.count(player) * HANDS_PER_FINGER;
        // Lost hands are capped at a third of the grown count, so with 30 hands at most 10 are
        // taken.
        if (player instanceof ServerPlayer sp) grown -= Math.min(Moveset.lostHands(sp), grown / 3);
        // Continuing the example with no losses and one finger lent: 30 - 5 = 25. The result never
        // falls below HANDS_FLOOR, so a Sloth body always has at least five slots.
        return Math.max(HANDS_FLOOR, grown - lent);
    }

    /**
     * Creates the full array of MAX_HANDS records on first use; the budget only limits which slots
     * are handed out, never the array length.
     */
    public static Hand[] of(Player player) {
        return HANDS.computeIfAbsent(player.m_20148_(), key -> {
            Hand[] arr = new Hand[MAX_HANDS];
            for (int i = 0; i < arr.length; i++) arr[i] = new Hand();
            return arr;
        });
    }

    /**
     * Clears the ready times for every ability so they are usable at once; hands, modes and
     * presses stay as they are.
     */
    public static void resetCooldowns(Player player) {
        UUID id = player.m_20148_();
        REACH_READY.remove(id); HOLD_READY.remove(id); PALM_READY.remove(id);
        REFLEX_READY.remove(id); TAUNT_READY.remove(id); GRAPPLE_READY.remove(id);
        DISSECTION_READY.remove(id);
    }

    /**
     * Drops everything kept for the player, including finger and pool state, and ends with the
     * hands and the canvas.
     */
    public static void forget(Player player) {
        Fingers.forget(player);
        if (player instanceof ServerPlayer sp) HandPool.forget(sp);
        STEP_FROM.remove(player.m_20148_());
        MOVED.remove(player.m_20148_());
        PRESSES.remove(player.m_20148_());
        PALM_PRESSES.remove(player.m_20148_());
        REACH_READY.remove(player.m_20148_());
        HOLD_READY.remove(player.m_20148_());
        CANCEL_GUARDED.remove(player.m_20148_());
        PALM_READY.remove(player.m_20148_());
        REFLEX_READY.remove(player.m_20148_());
        NO_FALL.remove(player.m_20148_());
        TAUNT_READY.remove(player.m_20148_());
        GRAPPLE_READY.remove(player.m_20148_());
        PULLING.remove(player.m_20148_());
        GRAPPLE_POWER.remove(player.m_20148_());
        FOES.remove(player.m_20148_());
        BARRAGE_PRESSES.remove(player.m_20148_());
        BARRAGE2_PRESSES.remove(player.m_20148_());
        BREAK_MODE.remove(player.m_20148_());
        GATHER_MODE.remove(player.m_20148_());
        GUARD_MODE.remove(player.m_20148_());
        BUILD_MODE.remove(player.m_20148_());
        MARCH_MODE.remove(player.m_20148_());
        BUILD_REPLACE.remove(player.m_20148_());
        BREAK_TOOL_GATE.remove(player.m_20148_());
        SQUEEZING.remove(player.m_20148_());
        // Each hand is retired before the array is dropped so no mining progress or fade stays on
        // the records.
        Hand[] dead = HANDS.get(player.m_20148_());
        if (dead != null) for (Hand h : dead) retire(h);
        HANDS.remove(player.m_20148_());
        DESCRIBED.remove(player.m_20148_());
        // The canvas entity is removed from the world as well as from the map, so no orphan entity
        // is left behind.
        net.minecraft.world.entity.Entity old = CANVASES.remove(player.m_20148_());
        if (old != null) old.m_146870_();
        DISSECTION_READY.remove(player.m_20148_());
        FLOATING.remove(player.m_20148_());
        COULD_FLY.remove(player.m_20148_());
        LAST_AT.remove(player.m_20148_());
    }

    /**
     * Does any hand OTHER than {@code mine} already mark or hold this target?
     */
    public static boolean busy(Player player, Hand mine, int targetId) {
        // -1 means nothing is marked or held, so a negative id is never counted as busy.
        if (targetId < 0) return false;
        for (Hand h : of(player)) {
            if (h != mine && h.state != IDLE && (h.markId == targetId || h.heldId == targetId)) return true;
        }
        return false;
    }

    /** Is any hand OTHER than {@code mine} already mining this block? */
    public static boolean busy(Player player, Hand mine, BlockPos target) {
        for (Hand h : of(player)) {
            if (h != mine && h.state != IDLE && target.equals(h.mining)) return true;
        }
        return false;
    }

    /** Will the strikes already on their way to this target kill it? */
    public static boolean doomed(Player player, LivingEntity candidate) {
        // Sums the damage of every hand still mid-strike at this entity, each scaled by damage
        // from the guard hit: three fists of 4 against 10 health make 12, so the target is doomed.
        float coming = 0;
        for (Hand h : of(player)) {
            if (h.strike > 0 && h.markId == candidate.m_19879_()) coming += damage(player, HandModes.guardHit());
        }
        return coming >= candidate.m_21223_();
    }

    public static boolean canSee(Player player, Vec3 target) {
        // Casts from the eye to the point against block colliders, ignoring fluids; only a clear
        // miss counts as seeing it.
        return player.m_9236_()
                .m_45547_(new ClipContext(player.m_146892_(), target, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Reserve 0 skips the available check entirely.
     */
    public static Hand free(Player player) { return free(player, 0); }

    /**
     * A hand that may be put to work, keeping {@code reserve} aside. A body without Sloth gets
     * one only while none of its hands is out.
     */
    public static Hand free(Player player, int reserve) {
        // With reserve 1 and only one hand free, no hand is given out, so one always stays back.
        if (reserve > 0 && available(player) <= reserve) return null;
        long now = player.m_9236_().m_46467_();
        // A body without Sloth may not have a second hand out while any hand is not IDLE.
        if (!SlothAuthority.isSloth(player)) {
            for (Hand h : of(player)) if (h.state != IDLE) return null;
        }
        Hand[] arr = of(player);
        int budget = budget(player);
        // Takes the lowest idle slot inside the budget. wake leaves the state at IDLE, so the
        // caller must set the state, or the next tick treats the hand as resting.
        for (int i = 0; i < budget && i < arr.length; i++) {
            if (arr[i].idle(now)) return wake(player, arr[i], i);
        }
        return null;
    }

    /**
     * Flight reasons per player; while the set is non-empty the body keeps flight.
     */
    private static final Map<UUID, Set<String>> FLOATING = new HashMap<>();

    /**
     * The flight ability the player had before the first reason was added, restored when the last
     * reason goes.
     */
    private static final Map<UUID, Boolean> COULD_FLY = new HashMap<>();

    /**
     * A body keeps {@code mayfly} until every flight reason lets go; the last one restores what
     * it had before the first.
     */
    public static void floating(ServerPlayer player, String reason, boolean on) {
        // Reasons form a set, so turning the same reason on twice needs only one off. With reasons
        // a and b on, turning a off keeps flight, and turning b off restores the saved value.
        Set<String> why = FLOATING.get(player.m_20148_());
        if (on) {
            // Only the first reason saves the old flag; later ones must not overwrite it with the
            // forced true.
            if (why == null) {
                FLOATING.put(player.m_20148_(), new HashSet<>());
                why = FLOATING.get(player.m_20148_());
                COULD_FLY.put(player.m_20148_(), player.m_150110_().f_35936_);
                player.m_150110_().f_35936_ = true;
            }
            why.add(reason);
        } else if (why != null) {
            why.remove(reason);
            if (why.isEmpty()) {
                FLOATING.remove(player.m_20148_());
                // Turning off a reason that was never on, or when no reason is held, does nothing.
                player.m_150110_().f_35936_ = COULD_FLY.remove(player.m_20148_());
            }
        }
    }

    /**
     * Lets go of working hands in slots past the budget, from the top of the array down; held and
     * anchored hands stay.
     */
    public static void tooManyOut(ServerPlayer player) {
        // Needed after the budget shrinks, as when fingers are lent or hands lost, because free
        // only looks inside the budget while older hands may still be working above it.
        Hand[] arr = of(player);
        int budget = budget(player);
        // Stops at the budget index, and budget is at least HANDS_FLOOR, so the lowest five slots
        // are never let go here.
        for (int i = arr.length - 1; i >= budget; i--) {
            // Idle hands have nothing to drop, and held or anchored hands are kept even past the
            // budget.
            if (arr[i].state == IDLE || arr[i].state == HOLDING || arr[i].state == ANCHORED) continue;
            HandPool.of(player).let(player, arr[i]);
        }
    }

    /** A free hand on a given SIDE — so the two sides can swing at different things at once. */
    public static Hand freeOn(Player player, int side) {
        // Side 0, or a body without Sloth, goes straight to free.
        if (side != 0 && SlothAuthority.isSloth(player)) {
            long now = player.m_9236_().m_46467_();
            Hand[] arr = of(player);
            int budget = budget(player);
            for (int i = 0; i < budget && i < arr.length; i++) {
                // Uses the same parity as sideOf on the index, which wake then stores in slot, so
                // even indices answer side 1 and odd ones side -1.
                if (arr[i].idle(now) && (i % 2 == 0 ? 1 : -1) == side) return wake(player, arr[i], i);
            }
        }
        // Falls back with no reserve, so a hand may come from the other side.
        return free(player);   // no free hand on that side — any free one will do
    }

    public static Hand wake(Player player, Hand h) { return wake(player, h, slotOf(player, h)); }

    /**
     * Wake a hand into {@code slot}: put it at that slot's shoulder and reset every field it
     * carries to a fresh start.
     */
    public static Hand wake(Player player, Hand h, int slot) {
        // The slot decides which shoulder the hand starts at and rests at, and its parity gives
        // the hand's side.
        h.slot = slot;

        // The shoulder position is set first, because wasAt and restPos below are copied from it.
        HandMotion.put(h, UnseenHandEntity.shoulderOf(player, slot));
        h.wasAt = h.pos;
        h.restPos = h.pos;
        h.anchor = Vec3.f_82478_;
        h.flyingTo = null;
        h.strikeAt = null;
        h.swingFrom = null;
        h.strike = 0;
        h.strikeFor = STRIKE_TICKS;
        h.landed = false;
        h.markId = -1;
        h.heldId = -1;
        h.coilLimb = -1;
        h.mining = null;
        h.progress = 0;
        h.life = 0;
        h.deploy = 0;
        h.struggle = 0;
        h.length = 3.0;
        h.reachTo = -1;
        h.size = 1.0f;
        h.hit = 0.0f;
        h.knock = 0.35f;
        h.bounces = 0;
        h.leg.reset();
        h.taskLife = 0; h.taskMark = -1;
        h.yaw = 0;
        h.facing = false;
        h.mirrored = false;
        h.stance = 0;
        h.fromGround = false;
        h.tool = 0;
        h.belly = false;
        h.fanSide = 0; h.fanUp = 0; h.fanOut = 0;
        Arrays.fill(h.vel, 0.0);
        h.chasedAt = Long.MIN_VALUE;
        h.job = null;
        h.heldFor = 0; h.heldFar = 0; h.heldFrom = null;
        h.pose = -1;
        h.fixedPlace = false;
        h.fingers = null; h.palm = null;
        h.wounds = 0;
        h.cutAt = 0.85f;
        h.fall = Vec3.f_82478_;
        h.severedAge = 0;
        h.landedAt = -1;
        return h;
    }

    /** How many hands within the budget are free right now. */
    public static int available(Player player) {
        // Counts only slots under the budget that are IDLE and past their cooldown, the same rule
        // free uses when picking a hand.
        long now = player.m_9236_().m_46467_();
        Hand[] arr = of(player);
        int budget = budget(player);
        int n = 0;
        for (int i = 0; i < budget && i < arr.length; i++) if (arr[i].idle(now)) n++;
        return n;
    }

    public static final Map<UUID, Vec3> STEP_FROM = new HashMap<>();

    public static final Map<UUID, Vec3> MOVED = new HashMap<>();

    /** The player's horizontal step this tick; zero after a step longer than four blocks. */
    public static Vec3 moved(ServerPlayer player) {
        // Zero before the first tick, or when tick did not store a step.
        return MOVED.getOrDefault(player.m_20148_(), Vec3.f_82478_);
    }

    /**
     * Runs every server tick for each player, and the order matters: presses settle first, then
     * the step and jump are measured, then every hand moves, then the whole-body keepers and the
     * pool run, and the canvas is refreshed last so the client gets the positions after everything
     * has moved.
     */
    public static void tick(ServerPlayer player) {
        Reach.settlePress(player);
        Strike.settleBarrage(player);
        SpringKey.settleSpring(player);
        // STEP_FROM holds last tick's position; the first tick gives a zero step.
        Vec3 prev = STEP_FROM.put(player.m_20148_(), player.m_20182_());
        Vec3 step = prev == null ? Vec3.f_82478_ : player.m_20182_().m_82546_(prev);
        // A long jump is a step, not a stride.
        MOVED.put(player.m_20148_(),
                step.m_82556_() > 4.0 * 4.0 ? Vec3.f_82478_ : new Vec3(step.f_82479_, 0, step.f_82481_));
        long now = player.m_9236_().m_46467_();

        // Without hands, the pool stops every job first, and the loop below then forces each hand
        // back to IDLE.
        boolean hasHands = SlothAuthority.hasHands(player);
        if (!hasHands) {
            HandPool.of(player).stopAll(player, HandJob.EndReason.DEACTIVATED);
        }

        // After a dimension change or a jump of more than 32 blocks, every working hand returns to
        // the shoulder and the digs are cleared, as they belong to the old place.
        if (jumped(player)) {
            for (Hand h : of(player)) {
                if (h.state != IDLE) snap(player, h);
            }
            Digs.clear(player);
        }
        for (Hand h : of(player)) {
            // A resting hand that has fully faded out is only retired and is not moved.
            if (h.state == IDLE && h.fade <= 0) {
                retire(h);
                continue;
            }
            // Hands are forced idle without a snap, so the player gets no snapped message.
            if (!hasHands) {
                h.state = IDLE; h.heldId = -1;
                retire(h);
                continue;
            }
            // A held or anchored hand left too far behind snaps back to the shoulder.
            if ((h.state == HOLDING || h.state == ANCHORED) && h.pos.m_82554_(player.m_20182_()) > 23.0) {
                snap(player, h);
                continue;
            }
            h.wasAt = h.pos;
            // Fade moves by a sixth each tick: a hand put to work goes from 0 to fully shown in
            // six ticks, and a resting one fades back out in six while it settles toward its
            // shoulder.
            if (h.state == IDLE) {
                h.fade = Math.max(0f, h.fade - 1f / FADE_TICKS);
                HandChase.settle(h, UnseenHandEntity.shoulderOf(player, h.slot), now);
            } else {
                h.fade = Math.min(1f, h.fade + 1f / FADE_TICKS);
            }

            // A hand running a job is moved by the job.
            if (h.job != null) continue;

            // States not listed here, such as BARRAGE or DIGGING, are driven by the keepers after
            // the loop or by the pool.
            switch (h.state) {
                case REACHING -> Reach.tickReaching(player, h);
                case HOLDING -> Reach.tickHolding(player, h);
                case ANCHORED -> Reach.tickAnchored(player, h);
                case SPRINT -> Legs.tickSprint(player, h);
                case REFLEX -> Reflexes.tickReflex(player, h);
                case TAUNT -> Taunt.tickTaunt(player, h);
                case SEVERED -> Severing.tickSevered(player, h);
                default -> {}
            }
        }
        // These run once per body, after every hand has its position for this tick.
        Reach.standOnHands(player);
        WatchJob.keep(player, now);
        Labour.keepGathering(player);
        if (HandModes.breaking(player) || HandModes.building(player)) Digs.drag(player);
        Labour.keepDigging(player);
        Labour.keepBuilding(player);
        Reflexes.keepPassive(player);
        Legs.keepMarching(player);
        HandPool.of(player).tick(player, now);
        Severing.projectiles(player);
        // NO_FALL holds a game time; until then the fall distance is held at zero each tick, and
        // after it the entry is removed.
        Long noFall = NO_FALL.get(player.m_20148_());
        if (noFall != null) {
            if (now < noFall) player.f_19789_ = 0;   // keep the fall distance clean until then
            else NO_FALL.remove(player.m_20148_());
        }
        // Called every tick even without hands, so the canvas is removed once nothing is shown.
        int canvas = canvas(player);
        if (canvas >= 0) {
            SlothNetwork.sendHands(player, canvas);
            DESCRIBED.add(player.m_20148_());
        } else if (DESCRIBED.remove(player.m_20148_())) {
            SlothNetwork.sendNoHands(player);
        }
    }

    public static final Map<UUID, Long> NO_FALL = new HashMap<>();
    public static final Map<UUID, Long> GRAPPLE_READY = new HashMap<>();
    public static final Set<UUID> PULLING = new HashSet<>();
    public static final Map<UUID, Double> GRAPPLE_POWER = new HashMap<>();
    public static final double SETTLE_RATE = 1.0;
    public static final double TRAVEL_RATE = 0.8;
    public static final double REACH_RATE = 0.7;
    public static final double REACH_RATE_BACK = 1.4;
    public static final double EXTEND_SPEED = 0.4;
    public static final double RETRACT_SPEED = 1.2;
    public static final float STRUCK_AT = 0.62f;

    /** Bends a direction toward straight down by the given angle; 90 degrees is straight down. */
    public static Vec3 down(Vec3 fall, double degrees) {
        // The angle in degrees is mapped onto 0 to 1 by dividing by pi/2 after conversion, so 45
        // degrees gives 0.5 and 90 gives 1.
        double drop = Math.toRadians(degrees) / 1.5707963267948966;
        // Shrinks the direction by (1 - drop) and subtracts drop from its height: a direction of
        // (1, 0, 0) at 45 degrees becomes (0.5, -0.5, 0) before it is normalised.
        Vec3 bent = new Vec3(fall.f_82479_ * (1 - drop), fall.f_82480_ * (1 - drop) - drop,
                fall.f_82481_ * (1 - drop));
        // When the bend cancels the direction to almost nothing, straight down is returned instead
        // of normalising a zero vector.
        return bent.m_82556_() < 1.0e-6 ? new Vec3(0, -1, 0) : bent.m_82541_();
    }

    public static final Map<UUID, Long> TAUNT_READY = new HashMap<>();
    public static final Map<UUID, Long> REFLEX_READY = new HashMap<>();

    /**
     * Living entities in a cylinder ahead of the eye, {@code depth} long and {@code half} wide,
     * that the player can see, nearest first.
     */
    public static List<LivingEntity> inFront(ServerPlayer player, double depth, double half) {
        // Measures from the eye along the look direction.
        Vec3 origin = player.m_146892_();
        Vec3 ahead = player.m_20154_();
        List<LivingEntity> found = new ArrayList<>();
        for (var candidate : player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(depth))) {
            if (candidate == player || !candidate.m_6084_()) continue;
            Vec3 middle = candidate.m_20182_().m_82520_(0, candidate.m_20206_() * 0.5, 0);
            Vec3 offset = middle.m_82546_(origin);
            // along is how far the entity's middle lies down the look line; negative means behind
            // the eye.
            double along = offset.m_82526_(ahead);
            if (along < 0 || along > depth) continue;
            // The distance from the look line must be within half: at depth 6 and half 1, a middle
            // 3 ahead and 0.5 to the side is kept, one 1.5 to the side is not.
            if (offset.m_82546_(ahead.m_82490_(along)).m_82553_() > half) continue;
            if (canSee(player, middle)) found.add(candidate);
        }
        // Sorted by squared distance to the player's position, not to the eye.
        found.sort(Comparator.comparingDouble(candidate -> candidate.m_20280_(player)));
        return found;
    }

    /**
     * Scans the whole array, so it also finds hands in slots past the budget.
     */
    public static List<Hand> withState(Player player, int state) {
        List<Hand> out = new ArrayList<>();
        for (Hand h : of(player)) if (h.state == state) out.add(h);
        return out;
    }

    /** A free hand: nothing held, nothing marked. */
    public static void release(Hand h) {
        // Leaves position, fade and job as they are; only the state and the two target ids change.
        h.state = IDLE; h.heldId = -1; h.markId = -1;
    }

    /**
     * The canvas entity, refreshed for the tick. Removed when no hand is out or fading; respawned
     * if it was lost or left in another level. Returns its id, or -1 when there is none.
     */
    public static int canvas(ServerPlayer player) {
        // A hand still fading out keeps the canvas alive, so it can be drawn until fade reaches 0.
        boolean visible = false;
        for (Hand h : of(player)) if (h.state != IDLE || h.fade > 0) { visible = true; break; }
        UnseenHandEntity live = CANVASES.get(player.m_20148_());
        // The old entity is removed from the world before being dropped from the map, so no second
        // canvas stays behind.
        if (live != null && (live.m_213877_() || live.m_9236_() != player.m_9236_() || !visible)) {
            live.m_146870_();
            CANVASES.remove(player.m_20148_());
            live = null;
        }
        if (!visible) return -1;
        // A new canvas is placed at the player and described before it is added to the level.
        if (live == null) {
            live = SlothMod.UNSEEN_HAND.get().m_20615_(player.m_9236_());
            // If the entity cannot be created there is no canvas this tick, and the next tick
            // tries again.
            if (live == null) return -1;
            live.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            live.describe(player);
            player.m_9236_().m_7967_(live);
            CANVASES.put(player.m_20148_(), live);
        }
        // Moved to the player every tick, whether it was just made or already there.
        live.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        return live.m_19879_();
    }

    /** The pose a hand is drawn with, which may differ from the state it works in. */
    public static int drawnState(ServerPlayer owner, Hand h) {
        // SEVERED is checked before pose, so a severed hand is never drawn with an override.
        if (h.state == SEVERED) return SEVERED;
        if (h.pose >= 0) return h.pose;
        if (h.state == BARRAGE) return BARRAGE;
        if (h.state == TAUNT) return TAUNT;
        if (h.state == REFLEX) return Blows.striking(h) ? BARRAGE : REACHING;
        if (h.state == GUARD) return Blows.striking(h) ? BARRAGE : GUARD;
        if (h.state == GATHER) return REACHING;
        if (h.state == DIGGING) return h.strike > 0 ? BARRAGE : BREAKING;
        // The sprint checks apply in this order and the first that matches wins: a sprint hand
        // that faces and has taskLife draws MAUL even when its leg is curled or the body is
        // massed.
        if (h.state == SPRINT && !h.facing) return SPRINT;
        if (h.state == SPRINT && h.taskLife > 0) return MAUL;
        if (h.state == SPRINT && h.leg.curled()) return MASS_AIR;
        if (h.state == SPRINT && Legs.massed(owner)) return MASS_STAND;
        if (h.state == SPRINT && h.stance == MARCH_EDGE) return MARCH_EDGE;
        if (h.state == SPRINT && h.stance == MARCH_POST) return MARCH_POST;
        if (h.state == SPRINT) return ON_GROUND;
        if (h.state == COLOSSUS) return Blows.striking(h) ? BARRAGE : GUARD;
        if (h.state == LEGION) return Blows.striking(h) ? BARRAGE : GUARD;
        if (h.state == SPRING) return PALM;
        if (h.state == BUILDING) return h.mining == null ? BREAKING : PALM;
        if (h.state == REACHING && HandModes.breaking(owner)) return BREAKING;
        if (h.state == ANCHORED && h.heldId < 0) return ON_GROUND;
        // Checked after the breaking test, so a reaching hand in break mode draws BREAKING even
        // while squeezing.
        if (h.state == REACHING && Reach.squeezing(owner)) return HOLDING;
        return h.state;
    }

    /** Drops whatever the hand was doing and puts it back at its shoulder. */
    public static void snap(ServerPlayer player, Hand h) {
        // Leaves markId and the mining block in place; only hold, flight and strike are dropped.
        h.state = IDLE;
        h.heldId = -1;
        h.flyingTo = null;
        h.deploy = 0;
        h.strikeAt = null;
        h.strike = 0;
        // The hand goes straight back to its slot's shoulder, with no travel toward it.
        HandMotion.put(h, UnseenHandEntity.shoulderOf(player, h.slot));
        player.m_5661_(Component.m_237115_("reauthsloth.hand.snapped").m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    /**
     * Does not change the state; tick retires only hands that are already idle and faded, or that
     * it has just forced idle.
     */
    public static void retire(Hand h) {
        h.mining = null;
        h.progress = 0;
        h.fade = 0;
    }

    /** Scales a hand's damage by the body's stage and Sloth compatibility. */
    public static float damage(Player player, float base) {
        // With no Sloth authority registered, or a body without Sloth, the base is returned
        // unchanged.
        Authority sin = AuthorityRegistry.get(SlothAuthority.SLOTH);
        if (sin != null && SlothAuthority.isSloth(player)) {
            float scale = player instanceof ServerPlayer sp ? Moveset.damageFactor(sp) : 1.0f;
            // The compatibility scale counts as a percentage: base 4 with a stage factor of 1.5
            // and a scale of 80 gives 4 * 1.5 * 0.8 = 4.8.
            return scale * base * Compatibility.damageScale(player, sin) / 100.0f;
        }
        return base;
    }
}
