/*
 * Turns a sloth bearer's stored wheel choices into the face id they wear. choose and choose2 write
 * raw ordinals into one per-player tag, swapping the two Strikes when a pick would duplicate the
 * other. The chosen readers wrap those ordinals back into enum values. strikeAt, strike2At and
 * moveAt then clamp each value against the stage, falling back to the stage defaults. faceFor
 * feeds the clamped values into id, which collapses an all-default set to the plain stage id. Hand
 * counts per Strike sit in the same tag as an int array and are clipped against the stage cap
 * table when read.
 */
package com.alvevo.sloth;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Mad Sloth's wheels. The bearer picks a first Strike, a second Strike (from
 * {@link #SECOND_FROM}) and a Move. The choices are stored raw on the player
 * under {@code SlothWheel} and clamped against the current stage at every read.
 * All-default choices resolve to the plain {@code reauthsloth:unseen_hands*} ids;
 * any other choice resolves to a namespaced face id.
 */
public final class Faces
{
    /**
     * Each constant carries its unlock stage and its minimum hand draw. The ordinal is what gets
     * stored, so reordering or inserting constants changes what saved choices and saved power
     * slots decode to.
     */
    public enum Strike
    {
        BARRAGE(0, 3), SWEEP(1, 4), SLAM(1, 1), COLOSSUS(2, 3), LOVE_ACT(2, 2),
        PIERCE(3, 1), LEGION(3, 6), DELIRIUM(3, 4);

        /** The first stage at which this Strike can be worn. */
        public final int from;
        /** Minimum hands this Strike draws. */
        public final int least;

        Strike(int from, int least) { this.from = from; this.least = least; }

        /**
         * Uses Locale.ROOT so the id segment is the same under any default locale; LOVE_ACT gives
         * love_act.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        /** The Strike's ability name; Barrage is a volley at stage 0 and a swarm above. */
        public String abilityName(int f)
        {
            return this == BARRAGE ? (f == 0 ? "volley" : "swarm") : key();
        }

        /** Whether the Strike draws adjustable power; Pierce and Delirium do not. */
        public boolean powered() { return this != PIERCE && this != DELIRIUM; }
    }

    /**
     * Stored by ordinal like Strike, so the same ordering rule applies; MASS is reachable only at
     * stage 3.
     */
    public enum Move
    {
        SPRING(0), MARCH(1), MASS(3);

        /** The first stage at which this Move can be worn. */
        public final int from;

        Move(int from) { this.from = from; }

        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Hand cap by stage. */
    private static final int[] CAP = {6, 12, 18, 30};

    /**
     * Name of the compound that holds the strike, strike2, move and power entries.
     */
    private static final String TAG = "SlothWheel";

    /** The second Strike is locked below this stage. */
    public static final int SECOND_FROM = 2;

    private Faces() {}

    /** The hand cap at a stage, clamped to 0..3. */
    public static int cap(int stage) { return CAP[Math.max(0, Math.min(3, stage))]; }

    /** The first Strike a stage wears by default. */
    public static Strike defaultStrike(int f)
    {
        // At stages 0 to 3 the default's from never exceeds the stage, so the fallback in strikeAt
        // is always wearable there; any other value falls to Barrage.
        return switch (f) { case 2 -> Strike.COLOSSUS; case 3 -> Strike.LEGION; default -> Strike.BARRAGE; };
    }

    /** The second Strike a stage wears by default: Sweep beside Barrage, otherwise Barrage. */
    public static Strike defaultStrike2(int f, Strike first)
    {
        // The result depends only on first and never equals it: Barrage gives Sweep, and Colossus,
        // the stage-2 default, gives Barrage.
        return first == Strike.BARRAGE ? Strike.SWEEP : Strike.BARRAGE;
    }

    /** The Move a stage wears by default. */
    public static Move defaultMove(int f)
    {
        // Stage 0 gives Spring and 3 gives Mass; 1, 2 and any out-of-range value give March.
        return f == 0 ? Move.SPRING : (f == 3 ? Move.MASS : Move.MARCH);
    }

    /** The plain face id of a stage: {@code reauthsloth:unseen_hands} or {@code ..._mad<f>}. */
    private static ResourceLocation old(int f)
    {
        // Any nonzero f, including negative or above 3, gets the _mad suffix with that number.
        return ResourceLocation.m_135820_("reauthsloth:unseen_hands" + (f == 0 ? "" : "_mad" + f));
    }

    public static ResourceLocation id(int stage, Strike strike, Move move)
    {
        // Passing null keeps the two flag false, so the id never carries a second Strike segment.
        return id(stage, strike, null, move);
    }

    /** The face id for a stage and its choices. Stage 0 and all-default choices give
     *  the plain id; anything else gives
     *  {@code reauthsloth:unseen_hands_mad<f>_<strike>[_<strike2>]_<move>}. */
    public static ResourceLocation id(int stage, Strike strike, Strike strike2, Move move)
    {
        // A non-positive stage always yields the plain stage-0 id and ignores the choices.
        if (stage <= 0) return old(0);
        // A second Strike counts only from SECOND_FROM up; one passed at stage 1 is left out of
        // both the default check and the id.
        boolean two = stage >= SECOND_FROM && strike2 != null;
        // Example: stage 2 with Colossus, second Barrage and March matches all three defaults and
        // returns unseen_hands_mad2. Swapping Colossus for Love_act falls through to the long
        // form.
        if (strike == defaultStrike(stage) && move == defaultMove(stage)
                && (!two || strike2 == defaultStrike2(stage, strike))) return old(stage);
        // Example: stage 3, Pierce, second Legion and Mass gives
        // reauthsloth:unseen_hands_mad3_pierce_legion_mass. For a positive stage, strike and move
        // must be non-null here because their keys are read.
        return ResourceLocation.m_135820_("reauthsloth:unseen_hands_mad" + stage + "_" + strike.key()
                + (two ? "_" + strike2.key() : "") + "_" + move.key());
    }

    /** Decode the stage from a face id, or -1 if it isn't one of sloth's hand faces. */
    public static int stageOf(ResourceLocation id)
    {
        // A null id or any other namespace yields -1 instead of throwing.
        if (id == null || !id.m_135827_().equals("reauthsloth")) return -1;
        if (id.equals(old(0))) return 0;
        String p = id.m_135815_();
        // The prefix unseen_hands_mad is 16 characters, so index 16 is the stage digit; a path
        // shorter than 17 has no digit.
        if (!p.startsWith("unseen_hands_mad") || p.length() < 17) return -1;
        // Only that one character is read, so unseen_hands_mad2_sweep_march decodes to 2 without
        // checking the segments after it.
        int f = p.charAt(16) - '0';
        // A non-digit, or a digit outside 1 to 3, yields -1.
        return (f >= 1 && f <= 3) ? f : -1;
    }

    // ---- clamped wheel-state reads (a selection can outrun the current stage) ----

    public static Strike strikeAt(int f, Strike s) { return s != null && s.from <= f ? s : defaultStrike(f); }

    /** The reachable second Strike at stage {@code f}; it must differ from the first,
     *  otherwise the default is used. */
    public static Strike strike2At(int f, Strike s2, Strike first)
    {
        // Example at stage 2 with Colossus first: a stored Colossus equals the first and a stored
        // Legion (from 3) is out of reach, so both fall back to Barrage.
        return s2 != null && s2.from <= f && s2 != first ? s2 : defaultStrike2(f, first);
    }

    /**
     * A stored Mass read at stage 1 is out of reach and returns March.
     */
    public static Move moveAt(int f, Move m) { return m != null && m.from <= f ? m : defaultMove(f); }

    // ---- the bearer-owned selection ----

    /** The wheel tag inside the player's persisted data, created when missing. */
    private static CompoundTag data(Player p)
    {
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag d = persisted.m_128469_(TAG);
        // Writing both levels back makes the returned tag the one held in the player's data, so
        // edits made through it by choose, choose2 and setPower persist.
        persisted.m_128365_(TAG, d);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
        return d;
    }

    /** The chosen first Strike as stored (unclamped); {@code null} if none was chosen. */
    public static Strike chosenStrike(Player p)
    {
        CompoundTag d = data(p);
        if (!d.m_128441_("strike")) return null;
        // floorMod wraps any stored int into range, so a negative or oversized value maps to some
        // Strike instead of throwing; 9 with eight Strikes reads as SWEEP.
        return Strike.values()[Math.floorMod(d.m_128451_("strike"), Strike.values().length)];
    }

    /** The chosen second Strike as stored (unclamped); {@code null} if none was chosen. */
    public static Strike chosenStrike2(Player p)
    {
        CompoundTag d = data(p);
        if (!d.m_128441_("strike2")) return null;
        return Strike.values()[Math.floorMod(d.m_128451_("strike2"), Strike.values().length)];
    }

    /** Choose the second Strike. If it equals the stored first, the stored second
     *  moves into the first seat so the two swap. */
    public static void choose2(Player p, Strike s)
    {
        CompoundTag d = data(p);
        Strike first = chosenStrike(p);
        Strike second = chosenStrike2(p);
        // Swap: with first Legion and second Sweep, choose2(Legion) leaves first Sweep and second
        // Legion. With no stored second, the two seats end up equal, and strike2At replaces the
        // second with the default at read time.
        if (s == first && second != null) d.m_128405_("strike", second.ordinal());
        d.m_128405_("strike2", s.ordinal());
    }

    /** The chosen Move as stored (unclamped); {@code null} if none was chosen. */
    public static Move chosenMove(Player p)
    {
        CompoundTag d = data(p);
        // Same floorMod wrap as the Strike readers, over the three Moves.
        return d.m_128441_("move") ? Move.values()[Math.floorMod(d.m_128451_("move"), Move.values().length)] : null;
    }

    /** Choose the first Strike and the Move, each nullable to leave it untouched.
     *  Picking the stored second Strike as first swaps the two. */
    public static void choose(Player p, Strike s, Move m)
    {
        CompoundTag d = data(p);
        Strike first = chosenStrike(p);
        Strike second = chosenStrike2(p);
        // Mirror of choose2: picking the stored second as first moves the old first into the
        // second seat, keeping the stored pair distinct.
        if (s != null && s == second && first != null) d.m_128405_("strike2", first.ordinal());
        if (s != null) d.m_128405_("strike", s.ordinal());
        // The Move is stored unclamped; moveAt clamps it against the stage when read.
        if (m != null) d.m_128405_("move", m.ordinal());
    }

    // ---- per-strike power ----

    /** The hands a Strike draws: its stored value when set, else the stage cap,
     *  clipped to {@code [least, max(least, cap)]}. */
    public static int power(Player p, Strike s, int stage)
    {
        // The upper bound is the stage cap, raised to the Strike's least if that were larger.
        int cap = Math.max(s.least, cap(stage));
        int[] drawn = data(p).m_128465_("power");
        // A missing or short array, or a stored value of 0 or less, counts as unset and draws the
        // full cap.
        int want = (s.ordinal() < drawn.length && drawn[s.ordinal()] > 0) ? drawn[s.ordinal()] : cap;
        // Example: Sweep (least 4) at stage 1 (cap 12) returns 12 when stored at 20, and 4 when
        // stored at 2.
        return Math.max(s.least, Math.min(cap, want));
    }

    /** Store a Strike's drawn hands, clipped to {@code [1, highest cap]}. */
    public static void setPower(Player p, Strike s, int hands)
    {
        CompoundTag d = data(p);
        int[] row = d.m_128465_("power");
        // Grows a missing or shorter array to one slot per Strike so the ordinal index fits; the
        // new slots stay 0, which power reads as unset.
        if (row.length < Strike.values().length)
            row = Arrays.copyOf(row, Strike.values().length);
        // Clipped to 1..30 regardless of stage, so power clips again for the stage actually worn.
        // The floor of 1 keeps an explicit set from reading back as unset.
        row[s.ordinal()] = Math.max(1, Math.min(CAP[3], hands));
        // Stored back because the array may be a fresh copy.
        d.m_128385_("power", row);
    }

    // ---- the worn face ----

    /** The face a player wears at {@code stage}: the chosen wheels clamped to that stage. */
    public static ResourceLocation faceFor(Player p, int stage)
    {
        Strike s1 = strikeAt(stage, chosenStrike(p));
        // The second is resolved against the clamped first, not the stored one. A stored pair that
        // collapses at a lower stage therefore still gets a distinct second.
        Strike s2 = stage >= SECOND_FROM ? strike2At(stage, chosenStrike2(p), s1) : null;
        return id(stage, s1, s2, moveAt(stage, chosenMove(p)));
    }

    /** The worn first Strike: the chosen one clamped to the stage. */
    public static Strike wornStrike(Player p, int stage)
    {
        return strikeAt(stage, chosenStrike(p));
    }

    /** The worn second Strike, or null below {@link #SECOND_FROM}. */
    public static Strike wornStrike2(Player p, int stage)
    {
        return stage >= SECOND_FROM ? strike2At(stage, chosenStrike2(p), wornStrike(p, stage)) : null;
    }

    /** The worn second Strike when {@code second} is asked for and available, else the first. */
    public static Strike worn(Player p, int st, boolean second)
    {
        Strike w = second ? wornStrike2(p, st) : null;
        // Below SECOND_FROM the second is null, so a request for it falls back to the first.
        return w != null ? w : wornStrike(p, st);
    }
}
