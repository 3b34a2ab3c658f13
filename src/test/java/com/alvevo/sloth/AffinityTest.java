/*
 * Checks how the Sloth affinity, read through Compatibility, moves. A Volley of the hands that
 * kills a chicken leaves it at 50, the bearer's own melee kill drops it to 49, and idle time
 * brings it back to 50 after 4,900 ticks but not after 3,400. A second test turns on
 * HAND_KILLS_COST_SLOTH so the same Volley costs a point, resetting the flag in a finally block so
 * later tests see it off.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.Compatibility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** C5: Sloth's affinity falls with the bearer's own kills, not the hands', and rises with idleness. */
class AffinityTest {

    private static int sloth(ServerPlayer p) {
        return Compatibility.get(p, SlothAuthority.SLOTH);
    }

    /** A Volley of the hands at a chicken ahead; true if no mob is left alive. */
    private static boolean volleyKills() {
        // The chicken stands 3 blocks ahead and the look is pitched 20 degrees down for the Volley
        // on slot 3; 40 ticks let the strike finish.
        Host.play("/summon minecraft:chicken 0.5 64 3", "look 0 20", "tick 5", "key key.reauthcore.slot3", "tick 40");
        return Host.all(Mob.class).stream().noneMatch(Mob::m_6084_);
    }

    @Test
    void ownKillsCostHandKillsDoNotAndIdlenessPays() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth");
        assertEquals(50, sloth(dev));
        assertTrue(volleyKills());
        assertEquals(50, sloth(dev));

        Host.play("/summon minecraft:chicken 0.5 64 2", "look 0 30", "tick 2");
        for (int i = 0; i < 4; i++) Host.play("key key.attack", "tick 11");
        assertTrue(Host.all(Mob.class).stream().noneMatch(Mob::m_6084_));
        assertEquals(49, sloth(dev));

        // 3,400 idle ticks still leave 49; only 1,500 more, 4,900 in all, pay the point back.
        Host.play("tick 3400");
        assertEquals(49, sloth(dev));
        Host.play("tick 1500");
        assertEquals(50, sloth(dev));
    }

    @Test
    void theConfigCanMakeHandKillsCost() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth");
        SlothConfig.HAND_KILLS_COST_SLOTH.set(true);
        try {
            assertTrue(volleyKills());
        } finally {
            SlothConfig.HAND_KILLS_COST_SLOTH.set(false);
        }
        assertEquals(49, sloth(dev));
    }
}
