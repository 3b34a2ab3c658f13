/*
 * Covers lost limbs from the server's state to the client copy in ClientLimbs: attacks stopped by
 * a lost main arm, growing back under config settings, the crawl when both legs are lost, a mend
 * posted as another authority's TouchEvent, and the off arm's effect on item use. SlothConfig
 * values set for one test are put back in a finally block because the config is shared with every
 * later test. Item use is driven by posting Forge events straight to MinecraftForge.EVENT_BUS.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.api.TouchEvent;
import com.alvevo.sloth.client.ClientLimbs;
import com.alvevo.sloth.entity.LimbEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

import org.junit.jupiter.api.Test;

/** C6: lost limbs, what they stop, their sync to the client, growing back and the mend touch. */
class LimbTest {

    @Test
    void aLostMainArmStopsAttacksUntilItGrowsBack() {
        ServerPlayer dev = Host.fresh();
        // The chicken 2 blocks ahead, with look 0 30, is where the attack key lands.
        Host.play("/summon minecraft:chicken 0.5 64 2", "look 0 30", "tick 2", "/auth limb take right_arm", "tick 1");
        Mob chicken = Host.all(Mob.class).get(0);
        assertEquals(1, Host.printed("Dev lost the right arm.").size());
        assertEquals(1, Host.all(LimbEntity.class).size());
        assertTrue(ClientLimbs.hasLost(dev.m_19879_(), Ragdoll.Part.RIGHT_ARM));
        Host.play("key key.attack", "tick 1");
        // With the right arm lost, the attack leaves the chicken's m_21223_ at 4.0.
        assertEquals(4.0F, chicken.m_21223_());

        SlothConfig.LIMBS_GROW_BACK.set(true);
        // Two seconds is 40 ticks: after 30 the arm is still lost, and 12 more make 42, past the
        // 40.
        SlothConfig.GROW_BACK_SECONDS.set(2);
        try {
            Host.play("tick 30");
            assertTrue(Limbs.hasLost(dev, Ragdoll.Part.RIGHT_ARM));
            Host.play("tick 12");
        } finally {
            // Put back so grow-back does not run in later tests.
            SlothConfig.LIMBS_GROW_BACK.set(false);
            SlothConfig.GROW_BACK_SECONDS.set(300);
        }
        assertFalse(Limbs.anyLost(dev));
        assertFalse(ClientLimbs.hasLost(dev.m_19879_(), Ragdoll.Part.RIGHT_ARM));
        Host.play("key key.attack", "tick 1");
        // The arm back, the attack lands again and takes m_21223_ from 4.0 to 3.0.
        assertEquals(3.0F, chicken.m_21223_());
    }

    @Test
    void legsCrawlArmsStayAndAMendMakesWhole() {
        ServerPlayer dev = Host.fresh();
        // wing and the second left_leg are refused, so the two legs taken are the only losses.
        Host.play("/auth limb take wing", "/auth limb take left_leg", "/auth limb take left_leg",
                "/auth limb take right_leg", "tick 2");
        assertEquals(1, Host.printed("No limb called wing.").size());
        assertEquals(1, Host.printed("Dev has already lost the left leg.").size());
        // Both legs lost, m_20206_ drops to 0.6 and the pose is SWIMMING; the mend below brings
        // 1.8 back.
        assertEquals(0.6F, dev.m_20206_(), 1e-6);
        assertEquals(Pose.SWIMMING, dev.m_20089_());
        // Still legless after 400 ticks.
        Host.play("tick 400");
        assertTrue(Limbs.legless(dev));

        // Sloth has no mend of its own: another authority's touch posts it.
        TouchEvent.post(dev, new ResourceLocation("reauthcore", "other"), null, "mend", dev, dev.m_20182_());
        // One tick lets the posted mend take effect.
        Host.play("tick 1");
        assertFalse(Limbs.anyLost(dev));
        assertEquals(1.8F, dev.m_20206_(), 1e-6);
    }

    /** The host has no item use: the test posts Forge's use events as the game would, counting a use down after each tick. */
    @Test
    void aLostOffArmUsesNothingAndAWreckedOneDrawsSlowly() {
        ServerPlayer dev = Host.fresh();
        Host.play("/auth limb take left_arm", "tick 1");
        ItemStack off = new ItemStack(Items.SNOWBALL);
        // The snowball goes in the off hand of a player whose left arm is lost; the Start post
        // returning true means the use was cancelled.
        dev.setItemInHand(InteractionHand.OFF_HAND, off);
        // The last hand used was the main one; the off hand starting a use is what counts.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(dev, off, 32)));

        Host.play("/auth limb give left_arm", "tick 1");
        // A twist of Limbs.TWISTED_AT on the given-back left arm wrecks it.
        Limbs.addTwist(dev, Ragdoll.Part.LEFT_ARM, Limbs.TWISTED_AT);
        ItemStack bow = new ItemStack(Items.BOW);
        int left = 20;
        for (int i = 0; i < 10; i++) {
            LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(dev, bow, left);
            MinecraftForge.EVENT_BUS.post(tick);
            // Each event's duration, less one, feeds the next, as the game counts a use down; ten
            // rounds from 20 would end at 10, so ending at 15 shows the wrecked arm slowed the
            // count.
            left = tick.getDuration() - 1;
            Host.play("tick 1");
        }
        assertEquals(15, left);
    }
}
