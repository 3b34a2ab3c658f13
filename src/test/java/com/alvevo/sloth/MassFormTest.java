package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.client.ClientMass;
import com.alvevo.sloth.hands.Legs;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J10: the mass move at stage 3 as the client sees it (state, box, legs, camera) and /massglow. */
class MassFormTest {

    @Test
    void theClientFollowsTheServerIntoTheMassAndOut() {
        ServerPlayer p = Host.fresh();
        Minecraft mc = Host.GAME.client;
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test stage 3", "tick 20");
        try {
            view(CameraType.THIRD_PERSON_BACK);
            Host.play("key key.reauthcore.slot5 down", "tick 12", "key key.reauthcore.slot5 up", "tick 20");
            assertTrue(Legs.inMass(p));
            assertTrue(ClientMass.on(p.m_19879_()));
            assertEquals(Legs.MASS_WIDTH, mc.f_91074_.m_20205_(), 1e-6);
            // Eight legs, drawn as hands through the mass ink; in third person the mass draws their arms.
            assertEquals(Legs.MASS_LEGS, ClientHands.of(p.m_20148_()).hands().stream()
                    .filter(h -> h.leg >= 0 && h.inkCubes > 0 && h.armPoints == 0).count());
            // The camera eases back past vanilla's 4 blocks.
            assertTrue(mc.f_91063_.m_109153_().m_90583_().m_82554_(mc.f_91074_.m_20299_(0.5f)) > 4.05);
        } finally {
            view(CameraType.FIRST_PERSON);
        }
        Host.play("/massglow on", "/massglow off", "/massglow bright");
        assertEquals(1, Host.printed("[chat] Glow on the Mass: on").size());
        assertEquals(1, Host.printed("[chat] Glow on the Mass: off").size());
        assertEquals(1, Host.printed("Incorrect argument for command").size());

        Host.play("key key.reauthcore.slot5 down", "tick 12", "key key.reauthcore.slot5 up", "tick 2");
        assertFalse(Legs.inMass(p));
        // The form dissolves on the client before it is dropped; the box is the player's again at once.
        assertTrue(ClientMass.on(p.m_19879_()));
        assertEquals(0.6F, mc.f_91074_.m_20205_(), 1e-6);
        Host.play("tick 15");
        assertFalse(ClientMass.on(p.m_19879_()));
    }

    private static void view(CameraType type) {
        while (Host.GAME.client.f_91066_.m_92176_() != type) Host.play("key key.togglePerspective");
    }
}
