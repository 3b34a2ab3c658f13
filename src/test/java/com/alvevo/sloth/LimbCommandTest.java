/*
 * Runs the /auth limb and /sloth vg hands commands as typed lines and checks limb state, limb
 * entities and the printed replies. Losses on dev, or on a zombie named by its m_20148_ string,
 * are read back through Limbs.hasLost and Limbs.anyLost, and refusals are found by searching
 * Host.printed.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.hands.Reach;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** /auth limb take|give|reset [who] and /sloth vg hands target. */
class LimbCommandTest {

    @Test
    void limbsAreTakenGivenBackAndMadeWhole() {
        ServerPlayer dev = Host.fresh();
        // Taking a limb drops one LimbEntity into the world, counted below.
        Host.play("/summon minecraft:zombie 3 64 0", "/auth limb take left_arm");
        Monster zombie = Host.all(Monster.class).get(0);
        assertTrue(Limbs.hasLost(dev, Ragdoll.Part.LEFT_ARM));
        assertEquals(1, Host.all(LimbEntity.class).size());
        // Giving back left_arm clears dev's only loss, so anyLost turns false for him while the
        // zombie keeps its right leg lost.
        Host.play("/auth limb take right_leg " + zombie.m_20148_(), "/auth limb give left_arm");
        assertFalse(Limbs.anyLost(dev));
        assertTrue(Limbs.hasLost(zombie, Ragdoll.Part.RIGHT_LEG));
        Host.play("/auth limb reset " + zombie.m_20148_());
        assertFalse(Limbs.anyLost(zombie));
        assertFalse(Host.printed("Dev lost the left arm.").isEmpty());
    }

    @Test
    void theHandsOfCarriersNearTheTargetAreSentAway() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth bind Dev reauthsloth:sloth", "/summon minecraft:zombie 30 64 0",
                "/summon minecraft:zombie 3 64 0", "key key.reauthcore.slot1", "tick 3");
        // Index 0 and 1 are read as far and near, in the order the two zombies were summoned.
        Monster far = Host.all(Monster.class).get(0);
        Monster near = Host.all(Monster.class).get(1);
        // One hand is out; sending hands away from the zombie 30 blocks off leaves it out, while
        // the zombie 3 blocks off withdraws it.
        assertEquals(1, Reach.out(dev));
        Host.play("/sloth vg hands " + far.m_20148_());
        assertEquals(1, Reach.out(dev));
        Host.play("/sloth vg hands " + near.m_20148_());
        assertEquals(0, Reach.out(dev));
    }

    @Test
    void mistakesAreRefused() {
        ServerPlayer dev = Host.fresh();
        // Four commands: an unknown limb, left_leg twice and a give to a name no entity has; only
        // the first left_leg take succeeds, so one LimbEntity remains.
        Host.play("/auth limb take tail", "/auth limb take left_leg", "/auth limb take left_leg", "/auth limb give arm Nobody");
        assertFalse(Host.printed("No limb called tail.").isEmpty());
        assertFalse(Host.printed("Dev has already lost the left leg.").isEmpty());
        assertFalse(Host.printed("No entity was found").isEmpty());
        assertEquals(1, Host.all(LimbEntity.class).size());
    }
}
