package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Compatibility;
import com.alvevo.sloth.client.SlothAnimation;
import com.alvevo.sloth.hands.Reach;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/**
 * C3 and C4: what the madness does on its own. Fits and lapses are rolled on the player's dice; the
 * tests load them so that every roll comes up. An affinity under 30 and the core's madness, which play
 * takes long to reach, are set through the core's Compatibility and AuthData, as their sources would.
 */
class FitsTest {

    @Test
    void anUnfitBearerHasAFitAndAtStageThreeATremble() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:chicken 0.5 64 3", "look 0 20", "tick 5",
                "key key.reauthcore.slot3", "tick 40");
        Compatibility.shift(dev, SlothAuthority.SLOTH, -25);
        Host.play("/sloth test quests give fit", "tick 1");
        assertTrue(AuthData.cooldownLeft(dev, SlothAuthority.strikeAbility(Faces.Strike.BARRAGE, 0).cooldownKey()) > 0);
        Host.loaded(dev);
        for (int i = 0; i < 100 && dev.m_21223_() == 20.0F; i++) Host.play("tick 1");
        assertEquals(17.0F, dev.m_21223_());
        assertNotNull(dev.effect(MobEffects.f_19597_));
        assertEquals(1, Host.printed("My brain trembles!").size());
        assertEquals(0, AuthData.cooldownLeft(dev, SlothAuthority.strikeAbility(Faces.Strike.BARRAGE, 0).cooldownKey()));
        Host.play("tick 1");
        assertTrue(SlothAnimation.posing(Host.GAME.client.f_91074_));
        Host.play("tick 50");
        assertEquals(1, Host.printed("Done: endure a fit.").size());

        AuthData.addMadness(dev, 80);
        for (int i = 0; i < 100 && !Rites.trembling(dev); i++) Host.play("tick 1");
        assertTrue(Rites.trembling(dev));
        Host.play("tick 2");
        // The shake lurches the body along its look at 0.34 a tick, then the pose holds it still.
        assertEquals(0.34, Math.sqrt(dev.m_20184_().m_165925_()), 1e-6);
        assertEquals(17.0F, dev.m_21223_());
        Host.play("tick 60");
        assertEquals(0.0, Math.sqrt(dev.m_20184_().m_165925_()), 1e-6);
        Host.play("tick 50");
        assertFalse(Rites.trembling(dev));
    }

    @Test
    void aLapsedHandReachesOutOrSeizesTheNearest() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 1");
        AuthData.addMadness(dev, 100);
        Host.loaded(dev);
        Host.play("tick 20");
        assertEquals(1, Host.printed("Your hand reaches out on its own.").size());
        Host.play("/summon minecraft:zombie 3 64 3", "tick 20");
        assertEquals(1, Host.printed("Your hand seizes something on its own.").size());
        assertTrue(Reach.holds(dev, Host.all(Mob.class).get(0)));
    }
}
