/*
 * Holds two pieces of static state shared by every player on the server: a tick counter that gates
 * rolls, and the ENDURING map. Each END-phase tick first settles fits that are due, then advances
 * the counter. A fit recorded during a roll therefore lies in the future and is never settled in
 * the tick that made it. Only on the SLOW_TICK-th tick does the handler walk the player list, run
 * the gated roll and hand seized bearers to seize. seize picks the tremble or ordinary path, and
 * both write the end tick the settle step later reads.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Compatibility;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.CoreEvents;
import com.alvevo.authcore.Madness;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.AutoLogs;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sloth fits. Every {@link #SLOW_TICK} server ticks each active sloth bearer
 * rolls a 1-in-N chance, keyed by their strain and lowered by their madness
 * stage down to {@link #FLOOR}. An ordinary fit locks the bearer down, hurts
 * them and makes them rave; at Stage 3 a fit may open a {@link Rites#tremble}
 * instead. Either way the fit is tracked in {@link #ENDURING} and reported
 * when it has been endured.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class Fervor
{
    /** One ordinary fit in ticks. */
    private static final int DURATION = 50;
    /** Damage dealt to the bearer by an ordinary fit. */
    private static final float SELF_HARM = 3.0f;
    /** 1-in-N chance per strain band; 0 means no fits in that band. */
    private static final int[] CHANCE_IN = {0, 0, 810, 405, 216};
    /** The lowest N the madness stage can bring the chance to. */
    private static final int   FLOOR     = 216;
    /** Server ticks between fit rolls. */
    private static final int SLOW_TICK = 100;

    /**
     * Shared by all bearers, so everyone rolls on the same tick, once per SLOW_TICK ticks.
     */
    private static int counter = 0;

    /** Fits in progress: bearer → the server tick at which the fit has been endured. */
    private static final Map<ServerPlayer, Integer> ENDURING = new HashMap<>();

    /** The madness stage from which a fit can open a tremble. */
    private static final int TREMBLE_STAGE = 3;
    /** A fit at that stage tries a tremble one time in this many. */
    private static final int TREMBLE_ONE_IN = 4;

    private Fervor() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Only the END phase counts, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;

        // settle fits that have run their course
        int now = event.getServer().m_129921_();
        // Runs every tick, not only on roll ticks, so a fit is settled on the first tick at or
        // after its end tick.
        ENDURING.entrySet().removeIf(e ->
        {
            if (e.getKey().m_213877_()) return true;   // disconnected
            if (now < e.getValue()) return false;      // still enduring
            ServerPlayer p = e.getKey();
            // only a living bearer is credited for enduring the fit
            if (p.m_6084_() && !p.m_213877_())
                Moveset.report(p, Devotion.Kind.ENDURE_FIT, 1);
            // Due entries are removed whether or not the bearer was credited, so dying during the
            // fit forfeits the report.
            return true;
        });

        // Pre-increment: the roll fires on the 100th call after a reset, and the counter then
        // returns to 0.
        if (++counter < SLOW_TICK) return;
        counter = 0;

        // The checks short-circuit in order, so the random draw in shouldSeize happens only for
        // active bearers with fits and madness both enabled.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_())
            if (SlothAuthority.isSlothActive(player)
                    && SlothConfig.FITS.get() && madnessOn(player)
                    && shouldSeize(player)) seize(player);
    }

    /** Whether madness is enabled in the config and by the world's game rule. */
    private static boolean madnessOn(Player player)
    {
        return CoreConfig.MADNESS.get()
                && player.m_9236_().m_46469_().m_46207_(CoreEvents.MADNESS_RULE);
    }

    /** Strain-driven fit roll. @return true if this roll seizes the player. */
    private static boolean shouldSeize(Player player)
    {
        // The authority is looked up only for sloth bearers; a null result ends the roll with no
        // fit.
        Authority sloth = SlothAuthority.isSloth(player)
                ? AuthorityRegistry.get(SlothAuthority.SLOTH) : null;
        if (sloth == null) return false;
        // The strain factor indexes CHANCE_IN and is capped at its last index, 4. A factor of 0 or
        // 1 lands on a 0 entry and never seizes.
        int f = Math.min(Compatibility.strainFactor(player, sloth), CHANCE_IN.length - 1);
        int chance = CHANCE_IN[f];
        if (chance <= 0) return false;
        // each madness stage makes fits a little more frequent, down to FLOOR
        int stage = Madness.stageOf(AuthData.getMadness(player));
        // Example: band 2 (810) at stage 3 gives 810 - 24 = 786, so one fit per 786 rolls; band 4
        // already sits at FLOOR and stays 216.
        chance = Math.max(FLOOR, chance - stage * 8);
        return player.m_217043_().m_188503_(chance) == 0;
    }

    /**
     * Rites.tremble is evaluated last, so it runs only after the stage and the
     * one-in-TREMBLE_ONE_IN draw pass. If it returns false, the bearer falls through to an
     * ordinary fit.
     */
    private static void seize(ServerPlayer player)
    {
        // at Stage 3, sometimes the fit opens a tremble instead of an ordinary fit
        if (Madness.stageOf(AuthData.getMadness(player)) >= TREMBLE_STAGE
                && player.m_217043_().m_188503_(TREMBLE_ONE_IN) == 0
                && Rites.tremble(player))
        {
            // A tremble is tracked for 104 ticks instead of DURATION, and this path applies no
            // effects, self-harm or pose.
            ENDURING.put(player, player.f_8924_.m_129921_() + Rites.TREMBLE_TICKS);
            clearHandCooldowns(player);
            raveAt(player);
            return;
        }
        ordinary(player);
    }

    /** An ordinary fit: the bearer is locked down and hurt for {@link #DURATION} ticks. */
    private static void ordinary(ServerPlayer player)
    {
        // The end tick is recorded first, so the settle step reports ENDURE_FIT DURATION ticks
        // later, when the effects run out.
        ENDURING.put(player, player.f_8924_.m_129921_() + DURATION);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, DURATION, 9, false, false));   // SLOWNESS
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, DURATION, 9, false, false));  // WEAKNESS
        player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, DURATION, 9, false, false));  // MINING_FATIGUE
        // Each ordinary fit deals SELF_HARM to the bearer and reports one BLEED.
        player.m_6469_(player.m_269291_().m_269264_(), SELF_HARM);
        Moveset.report(player, Devotion.Kind.BLEED, 1);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 0.7f, 0.7f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0f, 0.6f);

        // Picks one of the two pose names at random.
        SlothNetwork.sendPose(player, player.m_217043_().m_188499_() ? "fingereat" : "fingereat2");

        clearHandCooldowns(player);
        raveAt(player);
    }

    /** A random raving line in chat, if voices are enabled. */
    private static void raveAt(ServerPlayer player)
    {
        // Only the chat line depends on this setting; fits still happen with voices off.
        if (!SlothConfig.VOICES.get()) return;
        AutoLogs.chat(player, Component.m_237115_(raving(player))
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /** A fit resets the bearer's cooldowns. */
    private static void clearHandCooldowns(ServerPlayer player)
    {
        AuthData.clearCooldowns(player);
    }

    /**
     * Translation keys that raving picks from uniformly.
     */
    private static final String[] RAVING =
    {
        "reauthsloth.fervor.1",
        "reauthsloth.fervor.2",
        "reauthsloth.fervor.3",
        "reauthsloth.fervor.4",
        "reauthsloth.fervor.5",
        "reauthsloth.fervor.6",
    };

    private static String raving(Player player)
    {
        return RAVING[player.m_217043_().m_188503_(RAVING.length)];
    }
}
