package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.client.GospelScreen;
import com.alvevo.authcore.client.SideBars;
import com.alvevo.authcore.sonar.SonarView;
import com.alvevo.sloth.client.LimbEntityRenderer;
import com.alvevo.sloth.client.ToolsScreen;
import com.alvevo.sloth.client.UnseenHandRenderer;
import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.HandModes;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** J1: what SlothClient sets up, and the watch switches the client sends on login and from the Gospel. */
class ClientSetupTest {

    @Test
    void loginSendsTheWatchSwitchesAndTheServerAppliesThem() {
        ServerPlayer p = Host.fresh();
        // The server still holds the opposite of the client's switches (watch foes on, Active style).
        HandModes.watchFoes(p, false);
        HandModes.watchPassive(p, true);
        Host.play("relog", "tick 2");
        assertFalse(HandModes.WATCH_FOES_OFF.contains(p.m_20148_()));
        assertFalse(HandModes.WATCH_PASSIVE.contains(p.m_20148_()));
    }

    @Test
    void gospelToolsScreenRenderersBarAndMorphShapeAreSetUp() {
        ServerPlayer p = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "tick 20", "key key.reauthcore.gospel", "tick 1");
        assertInstanceOf(GospelScreen.class, Host.GAME.client.f_91080_);
        try {
            // The devotion section is listed first once the meter is known: a click on its page flips nothing.
            Host.play("mouse 130 44", "click left", "tick 2");
            assertFalse(HandModes.WATCH_FOES_OFF.contains(p.m_20148_()));
            // Settings (row 2): night theme, then "watch foes", which is sent to the server when flipped.
            Host.play("mouse 20 44", "click left", "mouse 130 44", "click left", "tick 2");
            assertFalse(SlothClientConfig.WATCH_FOES.get());
            assertTrue(HandModes.WATCH_FOES_OFF.contains(p.m_20148_()));
        } finally {
            if (!SlothClientConfig.WATCH_FOES.get()) {
                SlothClientConfig.WATCH_FOES.set(true);
                SlothClientConfig.WATCH_FOES.save();
            }
        }
        Host.play("key key.escape");

        // The works key's mode wheel, its tools finger: the server opens the tools menu, shown as ToolsScreen.
        Host.play("key key.reauthcore.slot5", "tick 3", "mouse 312 205", "click left", "tick 3");
        assertInstanceOf(ToolsScreen.class, Host.GAME.client.f_91080_);
        Host.play("key key.escape");

        // The canvas is drawn by UnseenHandRenderer and glows (hand glow on); a limb by LimbEntityRenderer.
        Minecraft mc = Host.GAME.client;
        Entity canvas = new UnseenHandEntity(SlothMod.UNSEEN_HAND.get(), mc.f_91073_);
        assertInstanceOf(UnseenHandRenderer.class, mc.m_91290_().m_114382_(canvas));
        assertTrue(mc.m_91314_(canvas));
        assertInstanceOf(LimbEntityRenderer.class, mc.m_91290_().m_114382_(new LimbEntity(SlothMod.LIMB.get(), mc.f_91073_)));
        assertEquals(640, SideBars.right("reauthsloth:madness", 640));

        // A finger in a warden, then death: worn as a warden, the client's box takes its shape and the sonar is blind.
        Host.play("/summon minecraft:warden 0.5 64 2.5", "tick 1", "look 0 20", "key key.sneak down", "tick 2",
                "key key.use", "tick 2", "key key.sneak up", "/kill Dev", "tick 2");
        assertEquals(EntityType.f_217015_.m_20678_(), mc.f_91074_.m_20205_(), 1e-6);
        assertTrue(SonarView.blind());
    }
}
