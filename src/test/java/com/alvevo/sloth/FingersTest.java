package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** B17: sneak + use with a bare hand plants a finger, chooses the host, then pulls it; a bearer who dies wakes in a host. */
class FingersTest {

    /** Sneak + use on the mob looked at (yaw), then 10 ticks so the next finger action is not debounced. */
    private static void finger(int yaw) {
        Host.play("look " + yaw + " 0", "key key.sneak down", "tick 1", "key key.use", "key key.sneak up", "tick 10");
    }

    private static Monster one(EntityType<?> type) {
        return Host.all(Monster.class).stream().filter(m -> m.m_6095_() == type).findFirst().orElseThrow();
    }

    @Test
    void aDyingBearerWakesInTheChosenHostAndASecondUsePullsTheFinger() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 2.5 64 0.5",
                "/summon minecraft:husk 0.5 64 3.5", "tick 1");
        Monster near = one(EntityType.f_20501_), far = one(EntityType.f_20458_);
        finger(0);
        finger(-90);
        finger(-90);
        assertEquals(2, Host.printed("A finger is planted in").size());
        assertEquals(1, Host.printed("You will wake in Zombie.").size());
        assertEquals(2, Fingers.count(dev));
        finger(-90);
        assertEquals(1, Host.printed("The finger is pulled out.").size());
        assertEquals(1, Fingers.count(dev));

        Host.play("/kill Dev", "tick 2");
        assertTrue(dev.m_6084_());
        assertEquals(20F, dev.m_21223_());
        assertEquals(0.5, dev.m_20185_(), 1e-6);
        assertEquals(3.5, dev.m_20189_(), 1e-6);
        assertEquals("minecraft:husk", Morph.typeIdOf(dev));
        assertTrue(far.m_213877_());
        assertTrue(near.m_6084_());
        assertEquals(0, Fingers.count(dev));
        assertTrue(com.alvevo.authcore.AuthData.getMadness(dev) > 25);
    }

    @Test
    void fingersNeedABareHandTimeAndALivingHost() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 2.5 64 0.5",
                "/give Dev minecraft:dirt", "tick 1");
        Monster zombie = one(EntityType.f_20501_);
        finger(-90);
        assertEquals(0, Fingers.count(dev));                 // an item in the hand: no finger
        Host.play("scroll -1", "tick 1");
        Host.play("key key.sneak down", "tick 1", "key key.use", "tick 1", "key key.use", "key key.sneak up", "tick 1");
        assertEquals(1, Fingers.count(dev));
        assertTrue(Host.printed("You will wake in").isEmpty()); // the second use within 10 ticks is ignored

        Host.play("/kill " + zombie.m_20148_(), "/kill Dev", "tick 1");
        assertFalse(dev.m_6084_());                           // a dead host saves nobody
        assertEquals(0, Fingers.count(dev));
    }
}
