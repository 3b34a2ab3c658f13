package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.client.ClientLimbs;
import com.alvevo.sloth.client.ClientMeter;
import com.alvevo.sloth.client.ClientWheel;
import com.alvevo.sloth.client.ModeWheelScreen;
import com.alvevo.sloth.client.SlothAnimation;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A5: the mod's messages go through their encoders and decoders to the server and to their client classes. */
class NetworkTest {

    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void messagesArriveDecodedWhereTheyBelong() {
        ServerPlayer dev = Host.fresh();
        int id = dev.m_19879_();
        Host.play("/auth bind Dev reauthsloth:sloth", "/auth limb reset", "tick 2");
        assertFalse(ClientLimbs.hasLost(id, Ragdoll.Part.LEFT_ARM));
        // the taunt key goes up as an InputMsg; the hands and the pose come back
        Host.play("key key.reauthcore.taunt", "tick 2");
        assertEquals(6, Hands.withState(dev, 14).size());
        assertEquals(6, ClientHands.of(dev.m_20148_()).hands().size());
        assertTrue(SlothAnimation.posing(Host.GAME.client.f_91074_));
        // the works slot sends a MoveMsg that opens the mode wheel
        Host.play("key key.reauthcore.slot5", "tick 2");
        assertInstanceOf(ModeWheelScreen.class, Host.GAME.client.f_91080_);
        Host.play("key key.escape", "/auth limb take left_arm", "tick 1");
        assertTrue(ClientLimbs.hasLost(id, Ragdoll.Part.LEFT_ARM));
        // the meter and the wheel, then the hidden meter
        Host.play("/sloth test path mad", "/sloth test stage 2", "tick 2");
        assertTrue(ClientMeter.known());
        assertEquals(200.0, ClientMeter.level, 1e-9);
        assertEquals(2, ClientWheel.stage);
        Host.play("/sloth test path sane", "tick 2");
        assertFalse(ClientMeter.known());
    }
}
