/*
 * Exercises the spring ability through key scripts and reads the player's position and health. The
 * tap test checks height, the forward push and the cooldown refusal. The fall test drops the
 * player 10 blocks with no authority, on the Sane path and on the Mad path, and compares the
 * health lost. The charge test checks that sneaking drops a charge and that the palm on slot 2
 * blocks both the charge and the launch. Two tests force a path, so the after-each hook puts it
 * back to the automatic one.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.jobs.SpringJob;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** B6: the spring key's tap jump and held charge, and the fall catch of the Sane path. */
class SpringJumpTest {

    /** The path a test forces is kept per player id; later tests start from the automatic one. */
    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void aTapSpringsThePlayerUpAndAheadThenCoolsDown() {
        ServerPlayer dev = Host.fresh();
        // At yaw 0 the look runs along +z, which is the axis the push is checked on.
        Host.play("/auth bind Dev reauthsloth:sloth", "look 0 0", "tick 2", "key key.reauthcore.slot4", "tick 10");
        assertTrue(dev.m_20186_() > 70, "risen to " + dev.m_20186_());
        assertTrue(dev.m_20189_() > 2.5, "pushed along the look to " + dev.m_20189_());
        // The second press comes 20 ticks after the first, still inside the 40-tick cooldown, so
        // it only prints the refusal; 20 more ticks clear the cooldown.
        Host.play("tick 10", "key key.reauthcore.slot4", "tick 2");
        assertEquals(1, Host.printed("Spring is cooling down").size(), "a tap costs 40 ticks");
        Host.play("tick 20", "key key.reauthcore.slot4", "tick 10");
        assertTrue(dev.m_20186_() > 70, "a second jump once cooled, at " + dev.m_20186_());
    }

    @Test
    void aFallOfTenBlocksHurtsLessOnlyOnTheSanePath() {
        ServerPlayer dev = Host.fresh();
        // With no authority bound, the 10-block drop costs 7 health: vanilla lets the first 3
        // blocks fall free.
        assertEquals(7F, fall(dev), "without Sloth");
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path sane");
        // On the Sane path the cushion cuts the multiplier to 0.4, and 7 times 0.4 is 2.8, which
        // the game's damage rounding turns into 3.
        assertEquals(3F, fall(dev), "two free hands take 60% off the multiplier");
        Host.play("/sloth test path mad");
        assertEquals(7F, fall(dev), "the Mad path gets no cushion");
    }

    @Test
    void sneakingDropsTheChargeAndThePalmHoldsTheSpringBack() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "key key.reauthcore.slot4 down", "tick 10");
        assertNotNull(SpringJob.charging(dev), "held past six ticks, the spring charges");
        Host.play("key key.sneak down", "tick 2", "key key.reauthcore.slot4 up", "key key.sneak up", "tick 20");
        // Sneaking before the key is released discards the charge: no SpringJob is left in the
        // pool, and y stays at the ground level of 64.
        assertNull(HandPool.of(dev).find(SpringJob.class));
        assertEquals(64.0, dev.m_20186_(), 0.01, "no launch after a dropped charge");

        // Slot 2 puts the palm out; while it is out, the slot 4 hold neither charges nor launches.
        Host.play("key key.reauthcore.slot2", "tick 2", "key key.reauthcore.slot4 down", "tick 10");
        assertNull(SpringJob.charging(dev), "no charge on the palm");
        Host.play("key key.reauthcore.slot4 up", "tick 4");
        assertFalse(dev.m_20186_() > 65, "no jump off the palm");
    }

    /** Health lost by a drop from y 74 onto the ground at y 64. */
    private static float fall(ServerPlayer dev) {
        float was = dev.m_21223_();
        // m_6021_ teleports the player to y 74 and keeps x and z, 10 blocks above the ground at
        // 64; the test gives 30 ticks to land.
        dev.m_6021_(dev.m_20185_(), 74, dev.m_20189_());
        Host.play("tick 30");
        assertEquals(64.0, dev.m_20186_(), 0.01);
        return was - dev.m_21223_();
    }
}
