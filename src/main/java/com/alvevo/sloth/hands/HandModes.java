/*
 * Keeps per-player mode switches as sets of player ids, plus the foe table the guard reads. A mode
 * is on while the player's id is in its set, and toggle flips that membership and reports the new
 * state. Each mode toggle first checks its config switch and returns false without changing
 * anything when that mode is disabled. Break and build exclude each other, and watching splits
 * into guarding and passive by style.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The per-player mode switches and the guard values they depend on. */
public final class HandModes {

    /**
     * Players whose watch is passive rather than guarding. At stage 0 the
     * watch is always passive, whatever this set says.
     */
    public static final java.util.Set<UUID> WATCH_PASSIVE = new java.util.HashSet<>();

    // ---- who the guard serves ------------------------------------------

    /** Ticks a hit keeps an entity marked as a foe. */
    public static final int FOE_TICKS = 300;

    /** Players who have foe tracking switched off. */
    public static final java.util.Set<UUID> WATCH_FOES_OFF = new java.util.HashSet<>();

    /** Switches foe tracking on or off for the player. */
    public static void watchFoes(ServerPlayer player, boolean on) {
        // Membership means off, so switching on removes the id, and repeating either call changes
        // nothing.
        if (on) WATCH_FOES_OFF.remove(player.m_20148_());
        else WATCH_FOES_OFF.add(player.m_20148_());
    }

    /**
     * The bearer struck {@code other}: it is marked as a foe until
     * {@link #FOE_TICKS} ticks from now.
     */
    public static void markFoe(ServerPlayer bearer, Entity other) {
        // Null targets, self hits and bearers with tracking off leave the table untouched.
        if (other == null || other == bearer || WATCH_FOES_OFF.contains(bearer.m_20148_())) return;
        // A later hit on the same entity overwrites its expiry and so extends the mark; for
        // example, a hit at time 1000 holds it until 1300.
        Hands.FOES.computeIfAbsent(bearer.m_20148_(), k -> new HashMap<>())
                .put(other.m_19879_(), bearer.m_9236_().m_46467_() + FOE_TICKS);
    }

    /** Is this entity a foe the bearer struck recently enough to still hold? */
    public static boolean foe(ServerPlayer bearer, LivingEntity candidate) {
        // Switching tracking off hides stored marks without clearing them, so marks that have not
        // expired count again once it is switched back on.
        if (WATCH_FOES_OFF.contains(bearer.m_20148_())) return false;
        Map<Integer, Long> foes = Hands.FOES.get(bearer.m_20148_());
        if (foes == null) return false;
        Long until = foes.get(candidate.m_19879_());
        if (until == null) return false;
        // Expiry is lazy: with until 1300 the entity still counts at 1300, and its entry is
        // removed on the first check after that.
        if (until < bearer.m_9236_().m_46467_()) {
            foes.remove(candidate.m_19879_());
            return false;
        }
        return true;
    }

    /** The configured hit value of a guard. */
    public static float guardHit() {
        return SlothConfig.hit(SlothConfig.GUARD_HIT);
    }

    // ---- the authored modes ---------------------------------------------

    public static boolean toggleBreak(Player player) {
        if (!SlothConfig.MODE_BREAK.get()) return false;
        // Clearing build first keeps break and build from both being on, even when this call turns
        // break off.
        Hands.BUILD_MODE.remove(player.m_20148_());
        return toggle(Hands.BREAK_MODE, player);
    }

    public static boolean breaking(Player player) {
        return Hands.BREAK_MODE.contains(player.m_20148_());
    }

    public static boolean toggleGather(Player player) {
        if (!SlothConfig.MODE_GATHER.get()) return false;
        return toggle(Hands.GATHER_MODE, player);
    }

    public static boolean gathering(Player player) {
        return Hands.GATHER_MODE.contains(player.m_20148_());
    }

    public static boolean toggleGuard(Player player) {
        if (!SlothConfig.MODE_GUARD.get()) return false;
        return toggle(Hands.GUARD_MODE, player);
    }

    public static boolean watching(Player player) {
        return Hands.GUARD_MODE.contains(player.m_20148_());
    }

    /** Watching with an active (not passive) style. */
    public static boolean guarding(Player player) {
        // Guarding and passive split watching in two, so a watching player is exactly one of them.
        return watching(player) && !passiveStyle(player);
    }

    /** Stage 0 is always passive; otherwise the player's own choice decides. */
    public static boolean passiveStyle(Player player) {
        // The stage-0 override applies only to server players, and other Player objects go by the
        // set alone. A stage-0 player's stored choice is kept for later stages.
        if (player instanceof ServerPlayer sp && Moveset.stageOf(sp) == 0) return true;
        return WATCH_PASSIVE.contains(player.m_20148_());
    }

    public static void watchPassive(Player player, boolean on) {
        if (on) WATCH_PASSIVE.add(player.m_20148_());
        else WATCH_PASSIVE.remove(player.m_20148_());
    }

    public static boolean toggleBuild(Player player) {
        if (!SlothConfig.MODE_BUILD.get()) return false;
        Hands.BREAK_MODE.remove(player.m_20148_());
        return toggle(Hands.BUILD_MODE, player);
    }

    public static boolean building(Player player) {
        return Hands.BUILD_MODE.contains(player.m_20148_());
    }

    /** Watching with a passive style. */
    public static boolean passive(Player player) {
        return watching(player) && passiveStyle(player);
    }

    public static boolean replacing(Player player) {
        return Hands.BUILD_REPLACE.contains(player.m_20148_());
    }

    /** Toggle tool-gating; true while on. */
    public static boolean toggleToolGate(Player player) {
        // Being in the set means gating is off, so the result is negated: adding the player
        // returns false and removing returns true.
        return !toggle(Hands.BREAK_TOOL_GATE, player);
    }

    /** Gating is on unless the player is in the set. */
    public static boolean toolGated(Player player) {
        return !Hands.BREAK_TOOL_GATE.contains(player.m_20148_());
    }

    public static boolean toggleReplace(Player player) {
        return toggle(Hands.BUILD_REPLACE, player);
    }

    public static boolean toggle(java.util.Set<java.util.UUID> mode, Player player) {
        // Because remove reports whether the id was present, it decides the direction without a
        // separate lookup.
        if (mode.remove(player.m_20148_())) return false;      // toggled off
        mode.add(player.m_20148_());
        return true;                                          // toggled on
    }

    /** How many hands stand a watch: two, plus two per stage. */
    public static int guards(ServerPlayer player) {
        // Stage 0 gives 2 guards and stage 2 gives 6.
        return 2 + 2 * Moveset.stageOf(player);
    }

    private HandModes() {
    }
}
