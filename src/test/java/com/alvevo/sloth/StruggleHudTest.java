package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * J17's struggle HUD: a possessed player's client takes the server's prompts and sends the keys
 * pressed. Rival, a second player with no client, plants a finger in Dev by "as" lines and falls; Dev's dice are
 * loaded, so every prompt asks for W.
 */
class StruggleHudTest {

    @Test
    void thePossessedPressTheirWayBackIntoTheirBody() {
        ServerPlayer dev = Host.fresh();
        Host.join("Rival");
        Host.play("/auth bind Rival reauthsloth:sloth", "tick 2", "as Rival key key.sneak down", "as Rival click right",
                "as Rival key key.sneak up", "tick 1", "/kill Rival", "tick 110");
        assertTrue(dev.m_5833_());
        Host.loaded(dev);

        Host.play("key key.forward", "tick 12");
        assertTrue(dev.m_5833_());
        Host.play("key key.jump", "tick 12");
        for (int i = 0; i < 15 && Possession.bearerOf(dev) != null; i++) Host.play("key key.forward", "tick 6");
        assertNull(Possession.bearerOf(dev));
        assertFalse(dev.m_5833_());
        assertEquals(1, Host.printed("You won your body back.").size());
    }
}
