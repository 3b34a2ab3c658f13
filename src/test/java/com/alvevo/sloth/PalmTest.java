/*
 * Rides the palm from slot2 and follows its lifetime through the PalmJob in the player's HandPool.
 * The tests cover opening it, steering with the movement keys and landing on a second press. They
 * also cover the cooldown, the timed landing below stage 3 and the palm ending the Mad path's
 * march. A fresh world at the end checks that the cooldown does not carry over.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.jobs.PalmJob;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** B7: the palm ability puts the player on a hand that carries him, and a second press lands it. */
class PalmTest {

    /** The path a test forces is kept per player id; later tests start from the automatic one. */
    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void thePalmCarriesThePlayerAndComesDown() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "look 0 0", "tick 2", "key key.reauthcore.slot2", "tick 2");
        assertNotNull(palm(dev));
        assertTrue(dev.m_150110_().f_35936_, "the body floats on the palm");
        Host.play("key key.forward down", "tick 30", "key key.forward up");
        assertTrue(dev.m_20189_() > 6, "carried along the look to z " + dev.m_20189_());
        assertEquals(64.0, dev.m_20186_(), 0.01);

        Host.play("key key.reauthcore.slot2", "tick 15");
        assertEquals(1, Host.printed("The palm comes down.").size());
        assertNull(palm(dev));
        assertFalse(dev.m_150110_().f_35936_);
        assertEquals(20F, dev.m_21223_());
    }

    @Test
    void palmRulesOnCooldownOwnLandingMarchAndLeaving() {
        ServerPlayer dev = Host.fresh();
        // The third press comes 20 ticks after the first, which is still inside the 40-tick
        // cooldown.
        Host.play("/auth bind Dev reauthsloth:sloth", "look 0 0", "tick 2", "key key.reauthcore.slot2", "tick 5",
                "key key.reauthcore.slot2", "tick 15", "key key.reauthcore.slot2", "tick 2");
        assertNull(palm(dev), "the 40-tick cooldown of the test config still runs");
        // The fourth press comes 42 ticks after the first, just past the cooldown.
        Host.play("tick 20", "key key.reauthcore.slot2", "tick 2");
        assertNotNull(palm(dev));
        // With no second press, 160 ticks start the landing and 10 more ticks finish it.
        Host.play("tick 160");
        assertTrue(palm(dev).landing(), "below stage 3 the ride ends after 160 ticks");
        Host.play("tick 10");
        assertNull(palm(dev));

        // At stage 2 on the Mad path, slot5 starts the march.
        Host.play("/sloth test path mad", "/sloth test stage 2", "key key.reauthcore.slot5", "tick 3");
        assertTrue(Legs.marching(dev));
        Host.play("key key.reauthcore.slot2", "tick 2");
        assertFalse(Legs.marching(dev), "the palm stands the march down");
        assertNotNull(palm(dev));
        // Yaw 180 faces -z, so the zombie summoned six blocks toward -z stands in front of the
        // rider.
        Host.play("look 180 0", "/summon minecraft:zombie " + dev.m_20185_() + " 64 " + (dev.m_20189_() - 6), "tick 2",
                "key key.attack down", "tick 2", "key key.attack up", "tick 15");
        assertTrue(Host.all(Mob.class).get(0).m_21223_() < 20, "from stage 2 a spare hand strikes off the palm");

        dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.slot2", "tick 2");
        assertNotNull(palm(dev), "leaving forgets the last press, though a new world's clock starts at 0");
    }

    /**
     * Looks up the player's current palm; the tests take null to mean that no palm is out.
     */
    private static PalmJob palm(ServerPlayer dev) {
        return HandPool.of(dev).find(PalmJob.class);
    }
}
