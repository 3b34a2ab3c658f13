/*
 * Checks that /auth bind gives Dev the hands, with one Reach out after the slot 1 key, and that
 * /auth unbind takes them and pulls that reach back. Unbinding a player with no authority and
 * binding an unknown id each print an error.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.Reach;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The core's /auth bind player authority and /auth unbind player, with Sloth. */
class BindCommandTest {

    @Test
    void bindingGivesTheHandsAndUnbindingTakesThem() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "key key.reauthcore.slot1", "tick 3");
        assertTrue(SlothAuthority.isSlothActive(dev));
        assertEquals(1, Reach.out(dev));
        Host.play("/auth unbind Dev", "tick 2");
        assertFalse(SlothAuthority.hasHands(dev));
        assertEquals(0, Reach.out(dev));
        // Dev is already unbound here, so this unbind gives the not-bound message.
        Host.play("/auth unbind Dev", "/auth bind Dev reauthsloth:pride");
        assertFalse(Host.printed("Dev is not bound to any authority").isEmpty());
        assertFalse(Host.printed("Unknown authority: reauthsloth:pride").isEmpty());
    }
}
