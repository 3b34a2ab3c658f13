/*
 * Checks which abilities the Sloth authority puts on the key slots for the Providence hand and for
 * Sloth at each stage and path, and that a move switched off in SlothConfig refuses with an
 * actionbar message. Slots are compared in order by the path part of each ability id. The
 * after-each hook sets the test path back to auto because one test forces the mad path.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.Abilities;
import com.alvevo.sloth.hands.Reach;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A2: the Sloth authority's faces on the key slots, its virtue, and the move toggles of the config. */
class AuthorityTest {

    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    private static List<String> slots(ServerPlayer player) {
        return Abilities.slots(player).stream().map(a -> a.id().m_135815_()).toList();
    }

    @Test
    void eachStageWearsItsFaceOnTheSlots() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:providence_hand", "tick 1");
        assertTrue(SlothAuthority.isProvidence(dev));
        assertEquals(List.of("providence_reach", "uppercut"), slots(dev));
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 1");
        assertEquals(List.of("reach", "palm", "volley", "spring", "works"), slots(dev));
        // On the mad path at stage 2, volley and spring give way to colossus, swarm_2 and march,
        // so the list grows from five entries to six.
        Host.play("/sloth test path mad", "/sloth test stage 2", "tick 1");
        assertEquals(List.of("reach", "palm", "colossus", "swarm_2", "march", "works"), slots(dev));
        Host.play("/sloth test stage 3", "tick 1");
        assertEquals(List.of("reach", "palm", "legion", "swarm_2", "mass", "works"), slots(dev));
    }

    @Test
    void aMoveTurnedOffInTheConfigRefuses() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 1");
        // MOVE_REACH is set back in finally before any assert, so a failure cannot leave Reach off
        // for later tests; the second press then shows the same key works once the option is on.
        SlothConfig.MOVE_REACH.set(false);
        try {
            Host.play("key key.reauthcore.slot1", "tick 3");
        } finally {
            SlothConfig.MOVE_REACH.set(true);
        }
        assertEquals(0, Reach.out(dev));
        assertFalse(Host.printed("[actionbar] Reach is turned off").isEmpty());
        Host.play("key key.reauthcore.slot1", "tick 3");
        assertEquals(1, Reach.out(dev));
    }
}
