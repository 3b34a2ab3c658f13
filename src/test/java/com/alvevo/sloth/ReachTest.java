package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.hands.Reach;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** B1 the reach hand, B2 escaping a hand, J3 the hand controls. */
class ReachTest {

    private static Hands.Hand hand() {
        return Hands.of(Host.player())[0];
    }

    @Test
    void aHandIsSummonedRecalledThrownCarriesThrowsAnchorsAndLetsGo() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 0.5 64 6.5", "tick 2", "look 0 0",
                "key key.reauthcore.slot1", "tick 4");
        Hands.Hand h = hand();
        assertEquals(Hands.REACHING, h.state);                   // a tap summons a hand
        Host.play("key key.sneak down", "key key.reauthcore.slot1", "tick 2", "key key.sneak up", "tick 2");
        assertEquals(Hands.IDLE, h.state);                       // sneak and tap: it goes back

        Monster zombie = Host.all(Monster.class).get(0);
        Host.play("key key.reauthcore.slot1 down", "tick 8", "key key.reauthcore.slot1 up", "tick 8");
        assertEquals(Hands.HOLDING, h.state);
        assertEquals(zombie.m_19879_(), h.heldId);               // a hold throws it at the zombie
        Host.play("look 90 0", "tick 10");                       // carried where the player looks
        assertEquals(-5.5, zombie.m_20185_(), 0.3);
        assertEquals(h.pos.f_82480_ - 1.2, zombie.m_20186_(), 1e-6);

        // The grip let go of while the hand swings throws the body.
        Host.play("key key.attack down", "tick 1", "look 150 0", "tick 1", "key key.attack up");
        Vec3 let = zombie.m_20182_();
        Host.play("tick 4");
        assertEquals(Hands.REACHING, h.state);
        assertEquals(-1, h.heldId);
        assertTrue(zombie.m_20182_().m_82554_(let) > 6, "thrown " + zombie.m_20182_().m_82554_(let));

        // A grip of the empty hand puts it on the ground ahead; a grip at it lets it go.
        Host.play("look 0 30", "tick 3", "key key.attack down", "tick 2", "key key.attack up", "tick 1");
        assertEquals(Hands.ANCHORED, h.state);
        assertEquals(64.0, h.anchor.f_82480_, 1e-6);
        Host.play("key key.attack down", "tick 2", "key key.attack up", "tick 1");
        assertEquals(Hands.IDLE, h.state);
    }

    @Test
    void reachRefusesWithTheReason() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 2", "look 0 0",
                "key key.reauthcore.slot1 down", "tick 8", "key key.reauthcore.slot1 up", "tick 3",
                "key key.sneak down", "key key.reauthcore.slot1", "tick 2", "key key.sneak up", "tick 10");
        assertEquals(1, Host.printed("Nothing there").size());
        assertEquals(1, Host.printed("No hand to recall").size());
        assertEquals(Hands.IDLE, hand().state);

        Host.play("/summon minecraft:zombie 0.5 64 6.5", "key key.reauthcore.slot1", "tick 12",
                "key key.reauthcore.slot1 down", "tick 8", "key key.reauthcore.slot1 up", "tick 3");
        assertEquals(1, Host.printed("A hand is already out").size());
        assertEquals(Hands.REACHING, hand().state);
    }

    @Test
    void aWallSlamHurtsTheHeldBody() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 0.5 64 6.5", "tick 2", "look 0 0",
                "key key.reauthcore.slot1 down", "tick 8", "key key.reauthcore.slot1 up", "tick 8", "look 0 80", "tick 4");
        Monster zombie = Host.all(Monster.class).get(0);
        assertTrue(zombie.m_21223_() < 20F, "slammed into the ground: health " + zombie.m_21223_());
    }

    @Test
    void aHeldPlayerStrugglesFree() {
        Host.fresh();
        // A second player, Sam, logs in at the spawn; Dev walks ahead of him, and Sam reaches for him.
        ServerPlayer sam = Host.join("Sam");
        Host.play("/auth bind Sam reauthsloth:sloth");
        Host.walkAhead();
        Host.play("as Sam look 0 0", "as Sam key key.reauthcore.slot1 down", "tick 8",
                "as Sam key key.reauthcore.slot1 up", "tick 8");
        Hands.Hand h = Reach.holderOf(sam, Host.player());
        int dev = Host.player().m_19879_();
        assertEquals(dev, h.heldId);
        // HandInput sends a struggle for each press of the key it watches (f_92089_, the jump key).
        for (int i = 0; i < Reach.STRUGGLE_ESCAPES_AT - 1; i++) Host.play("key key.jump", "tick 1");
        assertEquals(dev, h.heldId);
        Host.play("key key.jump", "tick 1");
        assertEquals(-1, h.heldId);
        assertFalse(h.idle(Host.level().m_46467_()));
    }

    @Test
    void useAttackPickAndScrollGoToTheHandsWhileEngaged() {
        Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 0.5 64 4.5", "tick 2", "look 0 0",
                "key key.attack", "scroll 1", "tick 2");
        Monster zombie = Host.all(Monster.class).get(0);
        assertEquals(19F, zombie.m_21223_(), 1e-6);               // no hand out: the game's own attack
        assertEquals(8, Host.player().m_150109_().f_35977_);      // and hotbar scroll

        Host.play("key key.reauthcore.slot1", "tick 8", "key key.attack", "tick 2");
        assertEquals(19F, zombie.m_21223_(), 1e-6);               // a hand out: the attack is swallowed
        Host.play("key key.attack down", "tick 2");
        Hands.Hand h = hand();
        assertEquals(zombie.m_19879_(), h.heldId);
        Host.play("scroll 1", "tick 1");                          // the scroll reaches further
        assertEquals(4.9, h.reachTo, 1e-6);
        assertEquals(1, Host.printed("Reach: 4.9").size());
        assertEquals(8, Host.player().m_150109_().f_35977_);

        Host.play("key key.attack up", "tick 2", "look 0 -30", "tick 2", "key key.attack down", "tick 2",
                "key key.use", "tick 2", "key key.attack up");
        assertEquals(1, Host.printed("Nothing to hold on to").size());   // use while gripping tries to anchor
        assertEquals(Hands.REACHING, h.state);
        Host.play("key key.pickItem", "tick 1");                  // pick lets every hand go
        assertEquals(Hands.IDLE, h.state);
    }
}
