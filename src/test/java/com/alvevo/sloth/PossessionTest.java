package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientPossession;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * B18: Bob, a second player logged in without a client, who plays "as" lines, bears Sloth, fingers
 * Dev and dies: he wakes in Dev's body, and Dev, locked out as a spectator, struggles with his own client.
 */
class PossessionTest {
    private static final String[] KEYS = {"key.forward", "key.left", "key.back", "key.right", "key.jump"};
    private ServerPlayer bob;

    private ServerPlayer taken() {
        ServerPlayer dev = Host.fresh();
        bob = Host.join("Bob");
        // Bob, standing where Dev stands, sneaks and uses his bare hand on him, then dies.
        Host.play("/auth bind Bob reauthsloth:sloth", "tick 1", "as Bob key key.sneak down", "as Bob click right",
                "as Bob key key.sneak up", "tick 1", "/kill Bob", "tick 20");
        return dev;
    }

    /** The struggle as Dev's screen shows it. */
    private static SlothNetwork.StruggleMsg shown() throws ReflectiveOperationException {
        Field state = ClientPossession.class.getDeclaredField("state");
        state.setAccessible(true);
        return (SlothNetwork.StruggleMsg) state.get(null);
    }

    @AfterEach
    void bobLeaves() {
        Host.play("/auth body Dev restore", "/auth body Bob restore");
        Host.GAME.server.logout(bob);
    }

    @Test
    void theOwnerStrugglesHisBodyBack() throws ReflectiveOperationException {
        ServerPlayer dev = taken();
        assertEquals(1, Host.printed("Bob has taken your body.").size());
        assertTrue(dev.m_5833_());
        assertSame(bob, dev.m_8954_());
        Host.play("key key.jump", "tick 1");
        assertEquals(1, shown().phase());                  // too soon to struggle
        Host.play("tick 80", "key key.jump", "tick 1");
        for (int n = 0; n < 300 && shown().phase() == 2; n++) {
            if (shown().key() >= 0) Host.play("key " + KEYS[shown().key()]);
            Host.play("tick 1");
        }
        assertEquals(1, Host.printed("You won your body back.").size());
        assertFalse(dev.m_5833_());
        assertTrue(bob.m_5833_());                          // the thief is trapped in turn
        assertSame(dev, bob.m_8954_());
    }

    @Test
    void aStruggleLeftAloneIsLost() throws ReflectiveOperationException {
        ServerPlayer dev = taken();
        Host.play("tick 80", "key key.jump", "tick 1");
        assertEquals(2, shown().phase());
        Host.play("tick 300");
        assertEquals(3, shown().phase());
        assertEquals(1, Host.printed("Your body is lost.").size());
        assertTrue(dev.m_5833_());
        Host.GAME.server.logout(bob);                        // the bearer leaves: a lost body stays lost
        Host.play("tick 1");
        assertTrue(dev.m_5833_());
    }
}
