package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.client.GospelScreen;
import com.alvevo.sloth.hands.Taunt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.SmallFireball;

import org.junit.jupiter.api.Test;

/** J2: authcore's taunt and power keys reach Sloth's inputs 8 and 10; the slot keys and an open screen. */
class AuthorityKeysTest {

    @Test
    void tauntAndPowerKeysReachTheServer() {
        ServerPlayer p = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:blaze 0.5 64 2.5", "tick 20",
                "key key.reauthcore.taunt", "tick 3");
        assertEquals(Taunt.TAUNT_HANDS, Hands.withState(p, Hands.TAUNT).size());
        // A finger planted in the blaze (sneak, use), then death: the bearer wakes in the blaze,
        // and the power key spits a small fireball.
        Host.play("look 0 20", "key key.sneak down", "tick 2", "key key.use", "tick 2", "key key.sneak up", "/kill Dev", "tick 2",
                "key key.reauthcore.power", "tick 3");
        assertEquals(1, Host.all(SmallFireball.class).size());
    }

    @Test
    void slotKeysExistAndAreSentOnlyWithNoScreenOpen() {
        ServerPlayer p = Host.fresh();
        for (int slot = 1; slot <= 6; slot++) assertNotNull(Host.GAME.client.f_91066_.find("key.reauthcore.slot" + slot));
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 0.5 64 3.5", "tick 20", "look 0 10",
                "key key.reauthcore.gospel", "tick 1");
        assertTrue(Host.GAME.client.f_91080_ instanceof GospelScreen);
        // Reach (slot 1) at a zombie, held down behind the Gospel: nothing reaches the server.
        Host.play("key key.reauthcore.slot1 down", "tick 10", "key key.reauthcore.slot1 up", "key key.escape", "tick 2");
        assertEquals(0, Hands.withState(p, Hands.REACHING).size());
        try {
            Host.play("key key.reauthcore.slot1 down", "tick 10");
            assertEquals(1, Hands.withState(p, Hands.REACHING).size());
        } finally {
            Host.play("key key.reauthcore.slot1 up");
        }
    }
}
