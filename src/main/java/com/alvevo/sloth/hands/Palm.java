/*
 * Handles the palm key for each player. Presses are recorded per player UUID in PALM_PRESSES
 * through HandKeys. A press first tries to land a palm that is already out; otherwise it starts a
 * new PalmJob. Starting one is gated by a cooldown in Hands.PALM_READY and by having at least one
 * free hand. cancelPalm is the shared check-and-land step used by the key path.
 */
package com.alvevo.sloth.hands;

import com.alvevo.authcore.AuthData;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.hands.jobs.PalmJob;
import com.alvevo.sloth.hands.jobs.SpringJob;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The palm key: sends a palm out, or lands one that is already out.
 */
public final class Palm {
    private Palm() {
    }

    public static int palmCooldown() {
        // Cooldown length in ticks, read from the config through SlothConfig.cooldown.
        return SlothConfig.cooldown(SlothConfig.PALM_COOLDOWN);
    }

    /**
     * A shared static map keyed by player UUID: Hands.PALM_PRESSES, which Hands.forget clears when
     * the player leaves. Nothing in this class removes entries from it.
     */
    public static final Map<UUID, Hands.Press> PALM_PRESSES = Hands.PALM_PRESSES;

    /**
     * Palm key pressed. Repeats within two ticks are ignored. A palm that is not yet landing is landed; otherwise,
     * if no palm is out, the cooldown has passed and a hand is free, a new palm is started.
     */
    public static void palmPressed(final ServerPlayer player) {
        final Hands.Press down = PALM_PRESSES.get(player.m_20148_());
        // A repeat press within 2 ticks is dropped before keyDown runs, so it does not refresh the
        // record. With lastTick at 100, a press at 101 is ignored and one at 102 goes on.
        if (down != null && player.m_9236_().m_46467_() - down.lastTick < 2) return;
        HandKeys.keyDown(PALM_PRESSES, player.m_20148_(), player.m_9236_().m_46467_());
        // Landing comes first, so a second press lands the palm the first press sent out.
        if (cancelPalm(player)) {
            Hands.say(player, "reauthsloth.palm.down");
            return;
        }
        // A palm is already out.
        if (HandPool.of(player).find(PalmJob.class) != null) return;
        // Marching is stopped before the cooldown check, so it stops even when the cooldown then
        // blocks the palm.
        if (Legs.marching(player)) Legs.marchOff(player);
        final long now = player.m_9236_().m_46467_();
        final Long ready = Hands.PALM_READY.get(player.m_20148_());
        if (ready != null && now < ready) return;
        if (Hands.available(player) < 1) {
            Hands.say(player, "reauthsloth.hand.none_left");
            return;
        }
        SpringJob.stopOnBody(player);
        // The cooldown is stamped only when a palm really starts. The next palm is allowed from
        // now + palmCooldown().
        Hands.PALM_READY.put(player.m_20148_(), now + palmCooldown());
        HandPool.of(player).start(player, new PalmJob(), now);
        AuthData.addMadness(player, 1);
        Moveset.add(player, 1.0D);
    }

    /**
     * Records the palm key as still held.
     */
    public static void palmHeld(final ServerPlayer player) {
        HandKeys.keyHeld(PALM_PRESSES, player.m_20148_(), player.m_9236_().m_46467_());
    }

    /**
     * Lands the running palm unless it is already landing. Returns true if it did.
     */
    public static boolean cancelPalm(final ServerPlayer player) {
        final PalmJob job = HandPool.of(player).find(PalmJob.class);
        // Returns false both when no palm is out and when the palm is already landing.
        if (job == null || job.landing()) return false;
        job.land(player);
        return true;
    }
}
