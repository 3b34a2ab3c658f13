/*
 * Drives a live host through Host.play scripts to check that a hand that is out can be wounded and
 * severed. The first test has a second bearer put out a hand and swings at the spot where Dev's
 * client draws it, with hand health lowered so that four swings are enough. The second test feeds
 * BladeCut cuts, explosions and an arrow straight at a hand and reads its wounds. Both tests find
 * the hand through out, which returns the first of the bearer's hands whose state is not 0.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.api.BladeCut;
import com.alvevo.sloth.client.ClientHands;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** B13 and J17's swing: out hands are wounded and cut off by swings, blades, blasts and arrows. */
class SeveringTest {

    /** The first hand the bearer has out. */
    private static Hands.Hand out(ServerPlayer bearer) {
        // The hands are scanned in array order, so when several are out the earliest one is
        // returned.
        for (Hands.Hand h : Hands.of(bearer)) if (h.state != 0) return h;
        throw new AssertionError("no hand out");
    }

    @Test
    void devsSwingsCutOffAnotherBearersHand() {
        Host.fresh();
        ServerPlayer rival = Host.join("Rival");
        Host.play("/auth bind Dev reauthsloth:sloth", "/auth bind Rival reauthsloth:sloth");
        Host.walkAhead();
        Host.play("as Rival look -60 0", "as Rival key key.reauthcore.slot1", "tick 15");
        Hands.Hand hand = out(rival);
        // This is the client-side copy of the rival's first hand: its drawnAt is the point aimed
        // at, and its cutTick is read after the swings.
        ClientHands.Hand seen = ClientHands.all().get(rival.m_20148_()).hands().iterator().next();

        // Hand health is lowered to 4 for the swings and put back to 20 in the finally block, so a
        // failed assertion does not leave the changed config in place for later tests.
        SlothConfig.HAND_HEALTH.set(4.0);
        try {
            for (int i = 0; i < 4; i++) {
                // Yaw and pitch come from the vector between the player's eye and the drawn hand.
                // Yaw is atan2(-x, z) in degrees, and pitch is minus the angle of y over the
                // horizontal length; a hand straight ahead along +z gives look 0 0.
                Vec3 to = seen.drawnAt.m_82546_(Host.GAME.client.f_91074_.m_146892_());
                Host.play("look " + Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)) + " "
                        + -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.m_165925_()))), "key key.attack", "tick 6");
            }
        } finally {
            SlothConfig.HAND_HEALTH.set(20.0);
        }
        // This is the state a severed hand reaches; the blade-and-arrow test ends on the same
        // value.
        assertEquals(28, hand.state);
        assertTrue(seen.cutTick >= 0);
        Host.play("tick 150");
        assertEquals(0, hand.state);
        // After 150 ticks the hand is back at state 0, but its cooldown still ends later than the
        // world's current game time.
        assertTrue(hand.cooldownUntil > Host.level().m_46467_());
    }

    @Test
    void bladesBlastsAndArrowsWoundAHandButTheBearersOwnDoNot() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:creeper 0.5 64 -3", "look 0 0",
                "key key.reauthcore.slot1", "tick 15");
        Mob creeper = Host.all(Mob.class).get(0);
        Hands.Hand hand = out(dev);
        Vec3 above = hand.pos.m_82520_(0, 1, 0);
        Vec3 below = hand.pos.m_82520_(0, -1, 0);
        // A cut by the bearer's own entity returns 0 and adds no wounds. The creeper's cut of 5
        // adds exactly 5 and does not sever.
        assertEquals(0, BladeCut.cut(dev, above, below, 5F));
        assertEquals(0F, hand.wounds);
        assertEquals(0, BladeCut.cut(creeper, above, below, 5F));
        assertEquals(5F, hand.wounds);

        // A blast four blocks past the hand: Severing's reach is 8, so it takes half of 16.
        Host.level().m_254849_(creeper, hand.pos.f_82479_, hand.pos.f_82480_, hand.pos.f_82481_ + 4, 1F,
                Level.ExplosionInteraction.NONE);
        assertEquals(13F, hand.wounds, 1e-4);
        // The same blast credited to Dev instead of the creeper adds nothing, so wounds stay at
        // 13.
        Host.level().m_254849_(dev, hand.pos.f_82479_, hand.pos.f_82480_, hand.pos.f_82481_ + 4, 1F,
                Level.ExplosionInteraction.NONE);
        assertEquals(13F, hand.wounds, 1e-4);

        // The arrow is summoned 8 blocks straight above the hand and is given 20 ticks to fall
        // onto it.
        Host.play("/summon minecraft:arrow " + hand.pos.f_82479_ + " " + (hand.pos.f_82480_ + 8) + " " + hand.pos.f_82481_,
                "tick 20");
        assertTrue(hand.wounds > 13F);
        // The hand already carries more than 13 wounds, so a further cut of 7 returns 1 and leaves
        // the hand in the severed state.
        assertEquals(1, BladeCut.cut(creeper, above, below, 7F));
        assertEquals(28, hand.state);
    }
}
