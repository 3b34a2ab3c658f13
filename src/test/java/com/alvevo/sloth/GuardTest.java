/*
 * Drives the guard keys, the passive watch and the taunt key through typed host lines, then checks
 * the hands, jobs and entities the server holds afterward. Each test starts from Host.fresh and
 * binds Dev to reauthsloth:sloth, and the path and stage commands decide which slot the works key
 * sits on, so guard must be called with the slot that fits the stage. Arrows are summoned above
 * the spawn and read back through m_19749_ and m_20184_ to see who sent them and which way they
 * fly. The passive-watch test switches a saved client setting through the Gospel screen and
 * switches it off again in a finally block.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Taunt;
import com.alvevo.sloth.hands.jobs.WatchJob;
import com.alvevo.sloth.hands.jobs.WatchVolleyJob;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.junit.jupiter.api.Test;

/** B10 guard and reflexes, B11 the taunt. */
class GuardTest {

    /** The works key (slot 5, slot 6 at stage 3) opens the mode wheel; the guard digit's base turns the watch on. */
    private static void guard(int slot) {
        // The mouse position is a fixed screen point on the open wheel; three ticks let the wheel
        // open before the click and three more let the chosen mode take hold, so a change to the
        // wheel's layout moves the click off the guard digit.
        Host.play("key key.reauthcore.slot" + slot, "tick 3", "mouse 327.49 212.48", "click left", "tick 3");
    }

    /** An arrow dropped from above the player, falling at its head. */
    private static AbstractArrow arrow() {
        // Summoned ten blocks over y 64, where the tests summon at ground level, and given 12
        // ticks to fall, so the guard meets it on the way down.
        Host.play("/summon minecraft:arrow 0.5 74 0.5", "tick 12");
        // Takes the first arrow found; Host.all leaves out only the player, so a test must have no
        // other arrow alive when it calls this.
        return Host.all(AbstractArrow.class).get(0);
    }

    @Test
    void guardHandsStrikeACloseZombieAndSendAnArrowBack() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage 1", "tick 2");
        // Stage 1 on the mad path keeps the works key on slot 5.
        guard(5);
        Host.play("tick 5");
        // Compares against whatever HandModes.guards returns for dev, so every guard slot it
        // counts must be out in the GUARD state.
        assertEquals(HandModes.guards(dev), Hands.withState(dev, Hands.GUARD).size());
        // Summoned at 3.5, 3.5, close to the spawn, with 20 ticks for the guard hands to strike.
        Host.play("/summon minecraft:zombie 3.5 64 3.5", "tick 20");
        Monster zombie = Host.all(Monster.class).get(0);
        assertTrue(zombie.m_21223_() < 20F, "struck: " + zombie.m_21223_());
        // m_20185_ past 4, from a summon x of 3.5, is the knock-back away from the spawn that the
        // message reports.
        assertTrue(zombie.m_20185_() > 4, "knocked back to x " + zombie.m_20185_());

        AbstractArrow arrow = arrow();
        // The arrow's m_19749_ is dev and its m_20184_ f_82480_ is positive: the guard sent it
        // back upward, and dev's m_21223_ stays at 20.
        assertSame(dev, arrow.m_19749_());
        assertTrue(arrow.m_20184_().f_82480_ > 0);
        assertEquals(20F, dev.m_21223_());
    }

    @Test
    void aPassiveWatchFieldsNoGuardsButSwatsAndStrikesBack() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2");
        guard(5);
        Host.play("tick 5");
        // No path or stage command here, so no WatchJob is fielded, yet the arrow below is still
        // sent back.
        assertEquals(null, HandPool.of(dev).find(WatchJob.class));
        AbstractArrow arrow = arrow();
        assertSame(dev, arrow.m_19749_());
        assertEquals(20F, dev.m_21223_());

        // Sam joins at the spawn and punches Dev, who walked ahead of him: a hand strikes him back.
        ServerPlayer sam = Host.join("Sam");
        walkAheadOf("Sam");
        // Dev's m_21223_ below 20 confirms Sam's punch landed before the strike back is checked.
        assertTrue(dev.m_21223_() < 20F);
        Host.play("tick 20");
        assertTrue(sam.m_21223_() < 20F, "struck back: " + sam.m_21223_());
    }

    /** Dev walks ahead, and the joined player looks at him and punches him. */
    private static void walkAheadOf(String name) {
        Host.walkAhead();
        Host.play("as " + name + " look 0 0", "as " + name + " click left", "tick 2");
    }

    @Test
    void atStageThreeAPassiveWatchAnswersWithAVolley() {
        ServerPlayer dev = Host.fresh();
        // Sam joins before anything else so he stands at the spawn when walkAheadOf later moves
        // only Dev.
        ServerPlayer sam = Host.join("Sam");
        // The Gospel's settings: "passive watching" (the third switch) is listed past stage 0.
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage 3", "tick 2",
                "key key.reauthcore.gospel", "tick 1", "mouse 20 44", "click left", "mouse 130 58", "click left",
                "tick 2", "key key.escape");
        // The Gospel clicks saved WATCH_PASSIVE as true; the finally sets and saves it false
        // again, since the setting outlives this test's world.
        try {
            assertTrue(SlothClientConfig.WATCH_PASSIVE.get());
            // At stage 3 the works key moves to slot 6.
            guard(6);
            walkAheadOf("Sam");
            // At stage 3 the punch starts a WatchVolleyJob rather than the plain strike back of
            // the test above.
            assertNotNull(HandPool.of(dev).find(WatchVolleyJob.class));
            Host.play("tick 20");
            assertTrue(sam.m_21223_() < 20F, "struck by the volley: " + sam.m_21223_());
        } finally {
            SlothClientConfig.WATCH_PASSIVE.set(false);
            SlothClientConfig.WATCH_PASSIVE.save();
        }
    }

    @Test
    void theTauntKeyFansSixHandsAndASecondPressPutsThemAway() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.taunt", "tick 3");
        // One press fans Taunt.TAUNT_HANDS hands, and each hand's pos.f_82481_ is below dev's
        // m_20189_.
        assertEquals(Taunt.TAUNT_HANDS, Hands.withState(dev, Hands.TAUNT).size());
        for (Hands.Hand h : Hands.withState(dev, Hands.TAUNT)) assertTrue(h.pos.f_82481_ < dev.m_20189_());
        // A second press puts them away, and a third press within these ticks brings none back.
        Host.play("key key.reauthcore.taunt", "tick 3");
        assertEquals(0, Hands.withState(dev, Hands.TAUNT).size());
        Host.play("key key.reauthcore.taunt", "tick 3");
        assertEquals(0, Hands.withState(dev, Hands.TAUNT).size());
    }
}
