/*
 * Tracks each player's key presses in a map of Press entries and keeps cooldowns in maps from
 * player to a ready-at tick. A press begins with keyDown, is refreshed by keyHeld each tick and
 * ends with keyUp or keyTapped. Because edges less than two ticks apart are merged, keyUp removes
 * a press only once two ticks have passed since its last edge.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Key input to gesture intent: hold and tap detection over the server's key edges, cooldown
 * clocks and the post-cancel guard, as functions over the maps that hold them.
 */
public final class HandKeys {

    /** Ticks a key must stay down before it counts as held. */
    public static final int HOLD_TICKS = 6;
    /** Ticks of reach cooldown. */
    public static final int TAP_COOLDOWN = 6;
    /** Ticks after a cancel during which the player counts as just having cancelled. */
    public static final int CANCEL_GUARD = 10;

    private HandKeys() {}

    /** A key went down. An edge within two ticks of the last one belongs to the same press. */
    public static void keyDown(Map<UUID, Hands.Press> presses, UUID player, long now) {
        Hands.Press p = presses.get(player);
        // A repeated down edge within two ticks is ignored, which keeps the original downAt.
        if (p != null && now - p.lastTick < 2) return;
        p = presses.computeIfAbsent(player, k -> new Hands.Press());
        p.downAt = now;
        p.lastTick = now;
        // manual records whether the press has already turned into a hold. A new press starts as a
        // tap.
        p.manual = false;
    }

    /** A hold key ticks frames while down; flips true once, after {@code HOLD_TICKS}. */
    public static boolean keyHeld(Map<UUID, Hands.Press> presses, UUID player, long now) {
        // If keyDown was never seen, the hold starts counting from this tick.
        Hands.Press p = presses.computeIfAbsent(player, k -> { Hands.Press f = new Hands.Press(); f.downAt = now; f.lastTick = now; return f; });
        p.lastTick = now;
        // This fires only once per press: with downAt 100 it returns true at tick 106 and false
        // after that.
        if (!p.manual && now - p.downAt >= HOLD_TICKS) { p.manual = true; return true; }
        return false;
    }

    /** True on the keyup that counts as a short tap, not a held release. */
    public static boolean keyTapped(Map<UUID, Hands.Press> presses, UUID player, long now) {
        // A press that became a hold is not a tap, and neither is a keyup that arrives too soon
        // after the last edge.
        Hands.Press p = keyUp(presses, player, now);
        return p != null && !p.manual;
    }

    /** A key came up: once two ticks have passed since its last edge, removes and returns the press, else null. */
    public static Hands.Press keyUp(Map<UUID, Hands.Press> presses, UUID player, long now) {
        Hands.Press p = presses.get(player);
        // Within two ticks of the last edge this returns null and leaves the press in place.
        if (p != null && now - p.lastTick >= 2) { presses.remove(player); return p; }
        return null;
    }

    /** Whether the player's fists are still cooling this beat (against the given clock). */
    public static boolean cooling(Map<UUID, Long> clock, ServerPlayer player) {
        Long ready = clock.get(player.m_20148_());
        // A player with no entry is never cooling. Otherwise the player is cooling until the
        // world's time reaches the stored tick.
        return ready != null && player.m_9236_().m_46467_() < ready;
    }

    /** Start the player's cooldown on the given clock. */
    public static void cool(Map<UUID, Long> clock, ServerPlayer player, int ticks) {
        // Stores the tick at which the cooldown ends, not the time that remains.
        clock.put(player.m_20148_(), player.m_9236_().m_46467_() + ticks);
    }

    public static boolean reachCooling(ServerPlayer player) { return cooling(Hands.REACH_READY, player); }

    public static void startReachCooldown(ServerPlayer player) { cool(Hands.REACH_READY, player, TAP_COOLDOWN); }

    /** Mark that this player just cancelled. */
    public static void guardAfterCancel(ServerPlayer player) { cool(Hands.CANCEL_GUARDED, player, CANCEL_GUARD); }

    public static boolean justCancelled(ServerPlayer player) { return cooling(Hands.CANCEL_GUARDED, player); }
}
