/*
 * Checks that after a fresh start the palm and barrage cooldowns and the client's hand aura and
 * hand glow switches hold the values expected from the config files.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A3: the options come from config/reauthsloth-common.toml and -client.toml, defaults elsewhere. */
class ConfigTest {

    @Test
    void valuesComeFromTheConfigFiles() {
        Host.fresh();
        assertEquals(40, SlothConfig.PALM_COOLDOWN.get());
        assertEquals(300, SlothConfig.BARRAGE_COOLDOWN.get());
        assertFalse(SlothClientConfig.HAND_AURA.get());
        assertTrue(SlothClientConfig.HAND_GLOW.get());
    }
}
