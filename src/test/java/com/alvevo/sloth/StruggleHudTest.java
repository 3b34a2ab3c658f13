package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/**
 * J17's struggle HUD: a possessed player's client takes the server's prompts and sends the keys
 * pressed. Rival, a second player with no client, plants a finger in Dev and falls; Dev's dice are
 * loaded, so every prompt asks for W.
 */
class StruggleHudTest {

    @Test
    void thePossessedPressTheirWayBackIntoTheirBody() {
        ServerPlayer dev = Host.fresh();
        ServerPlayer rival = Host.join("Rival");
        rival.m_6021_(1.5, 64, 0.5);
        Host.play("/auth bind Rival reauthsloth:sloth", "tick 2");
        rival.m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(rival, InteractionHand.MAIN_HAND, dev));
        rival.m_6469_(rival.m_269291_().m_269264_(), 100.0F);
        Host.play("tick 110");
        assertTrue(dev.m_5833_());
        Host.loaded(dev);

        Host.play("key key.forward", "tick 12");
        assertTrue(dev.m_5833_());
        Host.play("key key.jump", "tick 12");
        for (int i = 0; i < 15 && Possession.bearerOf(dev) != null; i++) Host.play("key key.forward", "tick 6");
        assertNull(Possession.bearerOf(dev));
        assertFalse(dev.m_5833_());
        assertEquals(1, Host.printed("You won your body back.").size());
    }
}
