/*
 * Runs /sloth test subcommands as the player and checks their effects through Moveset and the chat
 * lines that Host.printed collects. One test moves the madness meter, stage and cocoon. One gives,
 * completes and fails Gospel orders, then sets lost hands and a bounty. One checks the refusals
 * for an unbound player, the wrong path, an unknown order, an out-of-range stage and a source at
 * permission level 0.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The test commands /sloth test ...: the meter and face, the Gospel's orders, the hands out. */
class SlothTestCommandTest {

    /** The forced path outlives the world: it is kept by the player's id until the server stops. */
    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    private static boolean said(String text) {
        // True when the text was printed at least once since the host started this test.
        return !Host.printed(text).isEmpty();
    }

    @Test
    void meterCommandsMoveTheMeterAndTheFace() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test level 60", "tick 1");
        assertTrue(said("The madness rises."));
        Host.play("/sloth test skip", "tick 1");
        assertEquals(1, Moveset.stageOf(dev));
        assertTrue(said("Your hands change."));
        // With stage 3 and cocoon 2 set, the status text reports face 3 with the meter at 500.0.
        Host.play("/sloth test stage 3", "/sloth test cocoon 2", "tick 1");
        assertEquals(3, Moveset.stageOf(dev));
        assertTrue(said("face 3, level 500.0"));
        // Back on the automatic path, the stage drops to 0 and the status reports the Sane path.
        Host.play("/sloth test path auto", "tick 1", "/sloth test status");
        assertEquals(0, Moveset.stageOf(dev));
        assertTrue(said("Sloth: Sane path, face 0"));
    }

    @Test
    void gospelCommandsGiveDoAndFailOrders() {
        ServerPlayer dev = Host.fresh();
        // Failing order 0, the wall order just given, costs one hand, so lostHands afterwards
        // reads 1.
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage 1", "tick 1",
                "/sloth test quests reset", "/sloth test quests give wall", "/sloth test quests do tear",
                "/sloth test quests fail 0", "/sloth test quests list");
        assertTrue(said("Done: tear a limb."));
        assertTrue(said("Failed: Into the wall (1 hands)"));
        assertTrue(said("tear 1/1 done"));
        assertEquals(1, Moveset.lostHands(dev));
        // hands lost sets the count outright: from 1 it goes to 4, not to 5.
        Host.play("/sloth test hands lost 4", "/sloth test bounty Dev");
        assertEquals(4, Moveset.lostHands(dev));
        assertTrue(said("The Gospel names Dev."));
        assertTrue(Moveset.devotionOf(dev).isOpen(Devotion.BOUNTY));
        Host.play("/sloth test bounty clear", "key key.reauthcore.slot1", "tick 3", "/sloth test layout");
        assertFalse(Moveset.devotionOf(dev).isOpen(Devotion.BOUNTY));
        // After one tap of slot 1, the layout shows hand 0 at state 1 and size 1.0.
        assertTrue(said("  0 state 1 size 1.0"));
    }

    @Test
    void mistakesAreRefused() {
        ServerPlayer dev = Host.fresh();
        Host.play("/sloth test level 100");
        assertTrue(said("You are not carrying Sloth."));
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path sane", "/sloth test skip");
        assertTrue(said("You are on the Sane path: /sloth test path mad"));
        Host.play("/sloth test path mad", "/sloth test quests give nothing", "/sloth test stage 4");
        assertTrue(said("No such order: nothing"));
        // The command parser caps the stage argument at 3, so 4 is rejected and the stage stays at
        // 0.
        assertTrue(said("Integer must not be more than 3, found 4"));
        assertEquals(0, Moveset.stageOf(dev));
        // Sent from a copy of Dev's source at permission level 0, stage 2 has no effect.
        Host.GAME.server.m_129892_().m_230957_(dev.m_20203_().m_81325_(0), "/sloth test stage 2");
        assertEquals(0, Moveset.stageOf(dev));
    }
}
