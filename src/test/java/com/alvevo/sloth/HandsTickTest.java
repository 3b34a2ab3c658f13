/*
 * Checks the hands' server tick and its canvas entity, the undoing of a glow, and LastTarget, each
 * from a fresh world. The canvas test reads both sides at once: Host.all sees the server's
 * entities while ClientHands.of shows what the client was sent for the same player id. Some steps
 * act on entities directly, through describe, m_146915_ or Powers.remember, rather than through
 * typed key lines.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** C1 the hands' server tick and their canvas entity, C8 the last target. */
class HandsTickTest {

    @Test
    void theCanvasFollowsTheHandsAndGoesWithThem() {
        ServerPlayer dev = Host.fresh();
        // One slot1 press with look 0 0 puts out one hand, and the client's carrier id must match
        // the canvas the server made.
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "look 0 0", "key key.reauthcore.slot1", "tick 4");
        UnseenHandEntity canvas = Host.all(UnseenHandEntity.class).get(0);
        assertEquals(canvas.m_19879_(), ClientHands.of(dev.m_20148_()).carrier);
        assertEquals(1, ClientHands.of(dev.m_20148_()).hands().size());

        // Ten ticks of walking forward carry dev past z 1.5.
        Host.play("key key.forward down", "tick 10", "key key.forward up", "tick 1");
        assertTrue(dev.m_20189_() > 1.5);
        // The canvas sits exactly at dev's m_20182_ and hand 0 stays 4 blocks ahead in f_82481_,
        // so both moved with him.
        assertEquals(dev.m_20182_(), canvas.m_20182_());
        assertEquals(dev.m_20189_() + 4, Hands.of(dev)[0].pos.f_82481_, 0.1);

        // Slot1 pressed while sneaking withdraws the hand; the eight further ticks let the server
        // remove the canvas and the client drop its ClientHands entry.
        Host.play("key key.sneak down", "key key.reauthcore.slot1", "tick 2", "key key.sneak up", "tick 8");
        assertTrue(canvas.m_213877_());
        assertEquals(0, Host.all(UnseenHandEntity.class).size());
        assertNull(ClientHands.of(dev.m_20148_()));
    }

    @Test
    void aHandEntityThatIsNoCanvasRemovesItself() {
        Host.fresh();
        // An UNSEEN_HAND entity added straight to the level, not made by the hands' tick, is no
        // canvas; one tick later m_213877_ reports it removed.
        UnseenHandEntity stray = SlothMod.UNSEEN_HAND.get().m_20615_(Host.level());
        stray.describe(Host.player());
        Host.level().m_7967_(stray);
        Host.play("tick 1");
        assertTrue(stray.m_213877_());
    }

    @Test
    void theServerTickUndoesAGlowAtItsEnd() {
        Host.fresh();
        Host.play("/summon minecraft:zombie 0.5 64 2.5", "tick 1");
        Monster zombie = Host.all(Monster.class).get(0);
        // m_146915_(true) is set directly and Powers.remember ties the zombie's id to the game
        // time 3 ticks on: two ticks later it still holds, and two more put the clock at 4, past
        // that time, so the server tick has undone it.
        zombie.m_146915_(true);
        Powers.remember(zombie.m_19879_(), Host.level().m_46467_() + 3);
        Host.play("tick 2");
        assertTrue(zombie.m_142038_());
        Host.play("tick 2");
        assertFalse(zombie.m_142038_());
    }

    @Test
    void theLastTargetIsWhatThePlayerLastHit() {
        ServerPlayer dev = Host.fresh();
        // The zombie is summoned 2.5 blocks ahead and look 0 20 aims the attack key at it.
        Host.play("/summon minecraft:zombie 0.5 64 2.5", "tick 1", "look 0 20", "tick 1", "key key.attack", "tick 2");
        Monster zombie = Host.all(Monster.class).get(0);
        // One hit takes m_21223_ from 20 to 19.
        assertEquals(19F, zombie.m_21223_());
        // LastTarget.of returns the zombie with 5 as its second argument and null with 1; after a
        // relog the new player object has none.
        assertSame(zombie, LastTarget.of(dev, 5));
        assertNull(LastTarget.of(dev, 1));
        Host.play("relog");
        assertNull(LastTarget.of(Host.player(), 5));
    }
}
