package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvevo.authcore.AuthData;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.jobs.PalmJob;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** C9: when the core resets a bearer's cooldowns, the hands' own cooldowns end with them. */
class CooldownResetTest {

    @Test
    void aResetLetsThePalmOutAgainAtOnce() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "key key.reauthcore.slot2", "tick 5",
                "key key.reauthcore.slot2", "tick 15", "key key.reauthcore.slot2", "tick 3");
        assertNull(HandPool.of(dev).find(PalmJob.class));      // landed, and the palm's 40 ticks still run
        // A Sloth fit (Fervor, at random) resets the cooldowns through the core like this.
        AuthData.clearCooldowns(dev);
        Host.play("key key.reauthcore.slot2", "tick 3");
        assertNotNull(HandPool.of(dev).find(PalmJob.class));
    }
}
