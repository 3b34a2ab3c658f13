package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** J15: on the client, the living near a reaching hand glow as grab targets, and stop once grabbed or gone. */
class GrabHighlightTest {

    @Test
    void aReachingHandLightsTheZombieNearItUntilItIsHeld() {
        try {
            reachAtAZombie();
            assertTrue(zombie().m_142038_());
            // Held, the hand no longer reaches: the glow goes.
            Host.play("tick 6");
            assertEquals(1, Hands.withState(Host.player(), Hands.HOLDING).size());
            assertFalse(zombie().m_142038_());
        } finally {
            Host.play("key key.reauthcore.slot1 up");
        }
    }

    @Test
    void unboundTheGlowIsPutOut() {
        try {
            reachAtAZombie();
            assertTrue(zombie().m_142038_());
            Host.play("/auth unbind Dev", "tick 2");
            assertFalse(zombie().m_142038_());
        } finally {
            Host.play("key key.reauthcore.slot1 up");
        }
    }

    /** Reach (slot 1) held at a zombie two blocks ahead, until the hand is out near it. */
    private static void reachAtAZombie() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 0.5 64 2.5", "tick 20", "look 0 10",
                "key key.reauthcore.slot1 down", "tick 9");
    }

    /** The zombie as the client sees it. */
    private static Entity zombie() {
        for (Entity e : Host.GAME.client.f_91073_.all()) if (e instanceof Monster) return e;
        throw new AssertionError("no zombie on the client");
    }
}
