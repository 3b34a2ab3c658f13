package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.SlothAnimation;
import com.alvevo.sloth.mixin.PostChainAccessor;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostPass;

import org.junit.jupiter.api.Test;

/** J18: poses sent by the server play on the client by name; Providence's strain greys and blacks out the view. */
class PoseViewTest {

    private static float uniform(PostPass pass, String name) {
        return ((Uniform) pass.m_110074_().m_108960_(name)).values()[0];
    }

    @Test
    void posesPlayByNameAndStrainDarkensTheView() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 1", "key key.reauthcore.taunt", "tick 2");
        assertTrue(SlothAnimation.posing(Host.GAME.client.f_91074_));   // petelgeuse_romanee_conti_desu
        Host.play("key key.reauthcore.taunt", "tick 2");                  // the hands go back: pose ""
        assertFalse(SlothAnimation.posing(Host.GAME.client.f_91074_));

        Host.play("/auth unbind Dev", "/auth bind Dev reauthsloth:providence_hand", "tick 1", "key key.reauthcore.slot1", "tick 275");
        GameRenderer renderer = Host.GAME.client.f_91063_;
        PostPass grey = ((PostChainAccessor) renderer.m_109149_()).reauthsloth$passes().get(0);
        assertEquals("reauthsloth:providence", grey.getName());
        assertEquals(0F, uniform(grey, "Saturation"), 1e-3);            // blind: no colour left
        assertTrue(uniform(grey, "Radius") > 13);
        BufferUploader.last = null;
        Host.play("tick 1");
        assertEquals(4, BufferUploader.last.vertexCount());              // the black quad over the frame

        Host.play("tick 200");                                            // sight comes back
        assertNull(renderer.m_109149_());
    }
}
