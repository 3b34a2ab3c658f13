package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.jobs.PalmJob;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C10: a player who logs out and back in has no hands out and no hand cooldowns, but keeps the saved meter. */
class LogoutTest {

    @AfterEach
    void autoPath() {
        Host.play("/sloth test path auto");
    }

    @Test
    void aRelogDropsTheHandsAndKeepsTheMeter() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/sloth test path mad", "/sloth test level 250",
                "key key.reauthcore.slot2", "tick 3");
        assertNotNull(HandPool.of(Host.player()).find(PalmJob.class));
        assertEquals(1, Reach.out(Host.player()));
        assertEquals(1, Host.all(UnseenHandEntity.class).size());
        Host.play("relog", "tick 1");
        ServerPlayer back = Host.player();
        assertNull(HandPool.of(back).find(PalmJob.class));
        assertEquals(0, Reach.out(back));
        assertEquals(0, Host.all(UnseenHandEntity.class).size());
        Host.play("key key.reauthcore.slot2", "tick 3", "/sloth test status");
        assertNotNull(HandPool.of(back).find(PalmJob.class));     // the palm cooldown went with the logout
        assertEquals(2, Host.printed("level 25").size());     // 250 and its palms' madness, before and after
    }
}
