package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.client.UnseenHandRenderer;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.Taunt;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J9: the hands the server sends are held by ClientHands and drawn each frame on the canvas entity. */
class HandRenderTest {

    @Test
    void tauntHandsAreDrawnWhereTheServerPutsThem() {
        ServerPlayer p = Host.fresh();
        Minecraft mc = Host.GAME.client;
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 20", "key key.reauthcore.taunt", "tick 30");
        ClientHands.Set set = ClientHands.of(p.m_20148_());
        assertEquals(Taunt.TAUNT_HANDS, set.hands().size());
        for (ClientHands.Hand hand : set.hands()) {
            // held as the server sent it: its state, and where it is (an offset from the bearer)
            assertEquals(Hands.TAUNT, hand.state);
            assertEquals(0, p.m_20182_().m_82520_(hand.x, hand.y, hand.z).m_82554_(Hands.of(p)[hand.slot].pos), 0.05);
            // drawn this frame: the arm curve and the model's cubes
            assertTrue(hand.armPoints > 0 && hand.inkCubes > 0);
        }
        UnseenHandEntity canvas = (UnseenHandEntity) mc.f_91073_.m_6815_(Hands.CANVASES.get(p.m_20148_()).m_19879_());
        assertInstanceOf(UnseenHandRenderer.class, mc.m_91290_().m_114382_(canvas));
        var clip = canvas.getAnimatableInstanceCache().getManagerForId(0).getAnimationControllers().get("hand")
                .getCurrentRawAnimation().getAnimationStages().get(0);
        assertEquals("animation.unseen_hand.taunt", clip.animationName());
    }

    @Test
    void whenTheTauntEndsTheClientDropsTheHandsAndTheCanvas() {
        ServerPlayer p = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 20", "key key.reauthcore.taunt", "tick 10");
        int canvas = Hands.CANVASES.get(p.m_20148_()).m_19879_();
        Host.play("tick " + Taunt.TAUNT_TICKS);
        assertNull(ClientHands.of(p.m_20148_()));
        assertNull(Host.GAME.client.f_91073_.m_6815_(canvas));
    }
}
