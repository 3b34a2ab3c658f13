package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.hands.Taunt;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J11: another player's hands, unseen by Dev, bend the air at their four nearest open palms. */
class HandAirTest {

    @Test
    void anotherBearersPalmsRefractOnTheClient() {
        Host.fresh();
        ServerPlayer bob = Host.join("Bob");
        Host.play("/auth bind Bob reauthsloth:sloth", "tick 20");
        Taunt.taunt(bob);                               // Bob, played by no client here, taunts
        Host.play("tick 10");
        assertNull(ClientHands.of(bob.m_20148_()));     // Dev is no watcher: only the air comes
        List<CoreFx.Refraction> air = air(bob);
        assertEquals(4, air.size());
        for (CoreFx.Refraction r : air) {
            Vec3 at = r.at().get().m_82520_(0, 0.4, 0);
            assertTrue(Hands.withState(bob, Hands.TAUNT).stream().anyMatch(h -> h.pos.m_82554_(at) < 0.1));
        }
        // The taunt over, the hands are gone and the air is still.
        Host.play("tick " + Taunt.TAUNT_TICKS);
        assertEquals(0, air(bob).size());
    }

    private static List<CoreFx.Refraction> air(ServerPlayer bearer) {
        String prefix = "reauthsloth:air:" + bearer.m_19879_() + ":";
        return CoreFx.REFRACTIONS.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                .map(e -> e.getValue()).toList();
    }
}
