/*
 * Listens for the authority lapse and drives one free hand of a player who has hands. It sets that
 * hand's state fields and its motion target directly. The target is the closest entity from a box
 * search around the bearer; with none in range the hand reaches ahead instead. The matching chat
 * line is posted after the hand is set.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.api.AuthorityLapseEvent;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.sloth.hands.HandMotion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On an authority lapse, one free sloth hand acts on its own: it grabs the
 * nearest living entity within {@link #ON_ITS_OWN} blocks, or reaches straight
 * ahead and comes back empty if no one is close.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class Lapses
{
    /** How close someone must stand for the lunging hand to take them. */
    private static final double ON_ITS_OWN = 8.0;

    private Lapses() {}

    @SubscribeEvent
    public static void onLapse(AuthorityLapseEvent event)
    {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!SlothAuthority.hasHands(player)) return;
        Hands.Hand hand = Hands.free(player);
        if (hand == null) return;

        // the nearest living entity other than the bearer
        LivingEntity seized = null;
        // Starting best at the range squared, matching the distance measure below, rejects the
        // box's corners beyond 8 blocks and keeps the closest entity.
        double best = ON_ITS_OWN * ON_ITS_OWN;
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(ON_ITS_OWN)))
        {
            if (e == player) continue;
            double d = e.m_20280_(player);
            if (d < best) { best = d; seized = e; }
        }

        if (seized == null)
        {
            // reach straight ahead
            hand.state = Hands.REACHING;
            hand.length = 5.0;
            hand.size   = 1.0F;
            HandMotion.put(hand,
                    player.m_146892_().m_82549_(player.m_20154_().m_82490_(hand.length)));
        }
        else
        {
            // grab the target at about chest height
            hand.state  = Hands.ANCHORED;
            hand.heldId = seized.m_19879_();
            hand.struggle = 0;
            hand.anchor = seized.m_20182_().m_82520_(0, seized.m_20206_() * 0.6, 0);
            HandMotion.put(hand, hand.anchor);
        }

        AutoLogs.chat(player, Component.m_237115_(
                        seized == null ? "reauthsloth.lapse.empty" : "reauthsloth.lapse.took")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
