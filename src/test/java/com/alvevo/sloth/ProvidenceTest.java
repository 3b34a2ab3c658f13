package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.Reach;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/**
 * B16: the virtue Providence of the Hand, bound as the player's one authority: slot 1 reaches its
 * single hand, slot 2 uppercuts, use punches with the hand out, and a hand held out too long blacks
 * the bearer out.
 */
class ProvidenceTest {

    private static ServerPlayer providence(String... lines) {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:providence_hand", "tick 1");
        Host.play(lines);
        return dev;
    }

    @Test
    void theHandReachesPunchesAndBlacksOutItsBearer() {
        ServerPlayer dev = providence("look -90 35", "tick 1", "key key.reauthcore.slot1", "tick 20");
        Hands.Hand hand = Reach.working(dev);
        Host.play(String.format(Locale.ROOT, "/summon minecraft:zombie %.3f 64 %.3f", hand.pos.f_82479_,
                hand.pos.f_82481_), "tick 1");
        Monster zombie = Host.all(Monster.class).get(0);
        int grace = Providence.leftOf(dev);
        Host.play("key key.use", "tick 12");
        assertEquals(15.5F, zombie.m_21223_());
        assertTrue(Providence.leftOf(dev) <= grace - 40);   // the punch is paid on the clock

        Host.play("tick 225");
        assertEquals(0, Reach.out(dev));                   // the blackout recalls the hand
        assertNotNull(dev.effect(MobEffects.f_19597_));
    }

    @Test
    void theUppercutLiftsTheLastFoeAndTiresProvidence() {
        providence("/summon minecraft:zombie 2.5 64 0.5", "look -90 0", "tick 1", "key key.attack", "tick 1",
                "key key.reauthcore.slot2", "tick 2");
        Monster zombie = Host.all(Monster.class).get(0);
        assertEquals(8F, zombie.m_21223_());               // 1 from the fist, 11 more from the uppercut
        assertTrue(zombie.m_20186_() > 65);
        Host.play("key key.reauthcore.slot1", "tick 2");
        assertEquals(1, Host.printed("Reach is cooling down").size());
    }

    @Test
    void withNobodyThereNoBlowLands() {
        providence("key key.reauthcore.slot2", "tick 2");
        assertEquals(1, Host.printed("Nobody to uppercut.").size());
        ServerPlayer dev = providence("key key.reauthcore.slot1", "tick 20", "key key.use", "tick 2");
        assertTrue(Providence.leftOf(dev) > 160);         // a punch at nobody costs nothing
    }
}
