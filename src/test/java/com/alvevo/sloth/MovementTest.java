/*
 * Checks that movement abilities are driven by the client and reproduced on the server: a charged
 * spring's flight and the palm's steering. Client state is read from LocalPlayer and ClientMove,
 * and the server's result from ServerPlayer.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientMove;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J16: the client moves its own player while a charged spring flies or the palm rides, and the server follows. */
class MovementTest {

    @Test
    void aChargedSpringFliesTheLocalPlayerAlongItsArc() {
        ServerPlayer dev = Host.fresh();
        // Pitch -30 aims upward. Holding slot4 for 30 ticks charges the spring before it is
        // released.
        Host.play("/auth bind Dev reauthsloth:sloth", "look 0 -30", "tick 2", "key key.reauthcore.slot4 down",
                "tick 30");
        LocalPlayer me = Host.GAME.client.f_91074_;
        assertTrue(me.m_20189_() < 0.2, "the aim leans back, to z " + me.m_20189_());
        Host.play("key key.reauthcore.slot4 up", "tick 12");
        assertTrue(ClientMove.flying());
        assertTrue(dev.m_20186_() > 67 && dev.m_20189_() > 8, "in flight at " + dev.m_20182_());
        Host.play("tick 30");
        assertFalse(ClientMove.flying());
        assertTrue(dev.m_20189_() > 20, "landed at z " + dev.m_20189_());
        assertEquals(64.0, dev.m_20186_(), 0.01);
        assertEquals(20F, dev.m_21223_(), "a launched flight lands softly");
    }

    @Test
    void thePalmTurnsTowardTheLookAndIgnoresTheKeys() {
        ServerPlayer dev = Host.fresh();
        // Yaw 0 faces +z and yaw -90 faces +x. The ride therefore starts along z, and the look
        // then swings 90 degrees toward x and 30 degrees up. At 9 degrees a tick, that turn takes
        // at least 10 ticks.
        Host.play("/auth bind Dev reauthsloth:sloth", "look 0 0", "tick 2", "key key.reauthcore.slot2", "tick 20",
                "key key.back down", "look -90 -30", "tick 1");
        double x = dev.m_20185_(), y = dev.m_20186_(), z = dev.m_20189_();
        Host.play("tick 1");
        assertTrue(dev.m_20189_() > z, "one tick turns at most 9 degrees, so it still goes ahead");
        Host.play("tick 30", "key key.back up");
        assertTrue(dev.m_20185_() > x + 5, "turned toward the look, to x " + dev.m_20185_());
        assertTrue(dev.m_20186_() > y + 3, "and up, to y " + dev.m_20186_());
        // A second slot2 press sets the palm down at the end.
        Host.play("key key.reauthcore.slot2", "tick 15");
    }
}
