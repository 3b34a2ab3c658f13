package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /auth body player restore: a body lost in a possession struggle is given back to its owner. */
class BodyCommandTest {

    @Test
    void aLostBodyIsGivenBack() {
        ServerPlayer dev = Host.fresh();
        Host.join("Bob");
        // Bob sneaks and lays his bare hand on Dev; then he dies into Dev's body.
        Host.play("/auth bind Bob reauthsloth:sloth", "tick 1", "as Bob key key.sneak down", "as Bob click right",
                "as Bob key key.sneak up", "tick 1", "/kill Bob", "tick 100", "key key.jump", "tick 300");
        assertTrue(Possession.lost(dev));
        Host.play("/auth body Dev restore", "/auth body Nobody restore", "relog", "tick 1");
        dev = Host.player();
        assertFalse(Possession.lost(dev));
        assertNull(Possession.bearerOf(dev));
        assertFalse(dev.m_5833_());
        assertSame(dev, dev.m_8954_());
        assertFalse(Host.printed("Body given back to Dev").isEmpty());
        assertFalse(Host.printed("No player was found").isEmpty());
    }
}
