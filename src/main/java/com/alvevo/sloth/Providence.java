/*
 * Keeps a clock for each player who bears the seat and turns its state into effects and client
 * messages. reached and punch feed the clock, and tick steps it each server tick with whether any
 * hand is out, recalling the hands, slowing the player and sending the strain along the way. A
 * player who stops bearing has the clock dropped and the strain zeroed once. Clocks missing from
 * the map read as CLEAR.
 */
package com.alvevo.sloth;

import com.alvevo.sloth.hands.Blows;
import com.alvevo.sloth.hands.Reach;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Providence — what the bearer of the seat carries: a strain clock and a punch.
 *
 * The clock itself is pure (ProvidenceClock.java). This class only gathers the inputs (has the seat, are the hands
 * reaching out) and writes the outputs (the strain sent to the client, the blackout) onto the player.
 */
public final class Providence {

    /** Each bearer's clock, by player. */
    private static final Map<UUID, ProvidenceClock.State> CLOCKS = new HashMap<>();
    /**
     * Amount charged through ProvidenceClock.spend for each punch that finds a target.
     */
    private static final int PUNCH_COSTS = 40;
    /**
     * Reach handed to Reach.inReach when looking for a target.
     */
    private static final double PUNCH_REACH = 1.4;
    /**
     * Swing value handed to Blows.aimBlow.
     */
    private static final double PUNCH_SWING = 1.2;
    public static final float PUNCH_HIT = 4.5F;

    private Providence() {}

    /**
     * Forget the clock held for a player.
     *
     * @param player the player leaving
     */
    public static void forget(ServerPlayer player) {
        // Removes only the clock entry; unlike the non-bearer branch of tick, no strain message is
        // sent.
        CLOCKS.remove(player.m_20148_());
    }

    /**
     * The bearer reaches — the clock records it.
     *
     * @param player the player who reached
     */
    public static void reached(ServerPlayer player) {
        // Non-bearers are ignored, so reaching never starts a clock for them; a bearer with no
        // entry starts from CLEAR.
        if (!bears(player)) return;
        CLOCKS.put(player.m_20148_(),
                ProvidenceClock.reached(CLOCKS.getOrDefault(player.m_20148_(), ProvidenceClock.State.CLEAR)));
    }

    /**
     * The clock's beat: step the clock, recall the hands when the blackout starts, and send the strain.
     */
    public static void tick(ServerPlayer player) {
        UUID who = player.m_20148_();
        if (!bears(player)) {
            // A player who no longer bears the seat drops their clock and has the strain cleared once.
            if (CLOCKS.remove(who) != null) SlothNetwork.sendStrain(player, 0.0F, false);
            return;
        }

        ProvidenceClock.State was = CLOCKS.getOrDefault(who, ProvidenceClock.State.CLEAR);
        // Any positive Reach.out count counts as reaching for this step.
        ProvidenceClock.State now = ProvidenceClock.step(was, Reach.out(player) > 0);

        // Comparing old and new blind values makes the recall and sound happen only on the tick
        // the blackout starts, not on every blind tick.
        if (now.blind() > 0 && was.blind() == 0) {
            // the blackout begins: the hands come back, and the player hears it.
            Reach.recall(player);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.PLAYERS, 1.4F, 0.5F);
        }

        boolean blackout = SlothConfig.PROVIDENCE_BLACKOUT.get();
        if (now.blind() > 0 && blackout) {
            // Lasts 4 ticks at amplifier 4 and is renewed every blind tick, so it ends within four
            // ticks of the blackout. It only applies with the config on, while the recall above
            // always happens.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4, 4, false, false));
        }

        // Quiet clocks leave no residue.
        if (now.quiet()) CLOCKS.remove(who);
        else CLOCKS.put(who, now);

        // The strain is only shown with the blackout switched on.
        SlothNetwork.sendStrain(player, blackout ? now.fade() : 0.0F, blackout && now.blind() > 0);
    }

    /**
     * The bearer's punch: a blow aimed at a living thing within reach of a working hand, paid for on the clock.
     *
     * @return true if a blow was thrown
     */
    public static boolean punch(ServerPlayer player) {
        // Returns false for a non-bearer or a disabled punch before any hand is looked at.
        if (!bears(player) || !SlothConfig.MOVE_PROVIDENCE_PUNCH.get()) return false;
        Hands.Hand hand = Reach.working(player);
        if (hand == null) return false;
        LivingEntity tgt = Reach.inReach(player, hand, PUNCH_REACH);
        if (tgt == null) return false;           // a miss spends nothing
        // Aims at 60 percent of the target's height above its position, passing 12 and PUNCH_SWING
        // through to aimBlow.
        Blows.aimBlow(player, hand, tgt.m_20182_().m_82520_(0.0, tgt.m_20206_() * 0.6, 0.0), 12, PUNCH_SWING);
        hand.markId = tgt.m_19879_();
        ProvidenceClock.State was = CLOCKS.getOrDefault(player.m_20148_(), ProvidenceClock.State.CLEAR);
        // The cost is charged only once a target was found and the blow aimed.
        CLOCKS.put(player.m_20148_(), ProvidenceClock.spend(was, PUNCH_COSTS));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12316_,
                SoundSource.PLAYERS,
                0.8F, 0.7F);
        return true;
    }

    /** Does this player bear Providence? */
    public static boolean bears(ServerPlayer player) {
        return SlothAuthority.isProvidence(player);
    }

    /**
     * What is left on a player's clock.
     *
     * @param player the player
     * @return the clock's remaining count, or that of a clear clock for anyone untracked
     */
    public static int leftOf(ServerPlayer player) {
        // Read-only; an untracked player reports CLEAR's count.
        return CLOCKS.getOrDefault(player.m_20148_(), ProvidenceClock.State.CLEAR).left();
    }
}
