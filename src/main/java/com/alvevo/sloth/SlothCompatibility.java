/*
 * Moves each player's Sloth affinity through Compatibility.shift in response to Forge events.
 * Activity handlers stamp the current level clock under the LAST_ keys in the player's persistent
 * data. Every SLOW_TICK server ticks, the tick handler reads those stamps back through idleSince,
 * along with a stored position, to hand out the passive gains. Kills, advancements, waking and a
 * rare block break shift the value directly. The only state outside persistent data is the shared
 * tick counter.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.Compatibility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Sloth-specific compatibility sources:
 *
 * <ul>
 *   <li><b>Idleness climbs Sloth.</b> Going without advancements, xp and activity raises
 *       it - slowly, on a timer, and never above the cap. Being carried by a moving
 *       vehicle raises it too; real movement on your own counts as activity.</li>
 *   <li><b>Pets earn Sloth.</b> A kill made by your pet raises it, at most once per
 *       minute.</li>
 *   <li><b>Some things cost Sloth.</b> Advancements, your own kills and, now and then,
 *       breaking blocks lower it. A kill made by the Unseen Hands does not, by
 *       default - the hands did it. The config can say otherwise.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class SlothCompatibility {
    private SlothCompatibility() {
    }

    /** Timer for the slow sources. */
    private static final int SLOW_TICK = 1200;
    /**
     * Shared by all players and counted once per END-phase server tick; it resets on reaching
     * SLOW_TICK, so the player loop runs once every 1200 ticks, not once per player.
     */
    private static int counter = 0;

    /** Three minutes of doing nothing that deserves merit. */
    private static final long IDLE_TICKS = 3600L;

    /**
     * The first three keys hold the clock value written by mark, LAST_POS holds a three-long
     * position and LAST_PET_POINT holds the owner's last pet-kill time.
     */
    private static final String LAST_ADVANCEMENT = "SlothLastAdvancement";
    private static final String LAST_XP = "SlothLastXp";
    private static final String LAST_ACTIVE = "SlothLastActive";
    private static final String LAST_POS = "SlothLastPos";
    private static final String LAST_PET_POINT = "SlothLastPetPoint";

    /** Above this, doing nothing stops paying. */
    private static final int PASSIVE_CAP = 60;

    /**
     * Every activity source funnels through here, writing the same m_46467_ clock that idleSince
     * subtracts from.
     */
    private static void mark(Player player, String key) {
        player.getPersistentData().m_128356_(key, player.m_9236_().m_46467_());
    }

    /**
     * Strictly greater than IDLE_TICKS: a stamp made at 1000 first counts as idle at 4601, not at
     * 4600.
     */
    private static boolean idleSince(Player player, String key) {
        long last = player.getPersistentData().m_128454_(key);
        return player.m_9236_().m_46467_() - last > IDLE_TICKS;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Pre-increment, so the 1200th call passes and resets the counter.
        if (++counter < SLOW_TICK) {
            return;
        }
        counter = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Moving more than four blocks, not as a passenger, counts as activity.
            Vec3 at = player.m_20182_();
            // Only a three-long array is compared; any other length skips the movement test, and
            // the current position is simply stored below.
            long[] was = player.getPersistentData().m_128467_(LAST_POS);
            if (was.length == 3) {
                double dx = at.f_82479_ - was[0];
                double dy = at.f_82480_ - was[1];
                double dz = at.f_82481_ - was[2];
                // The squared distance must be over 16, which means more than four blocks. For
                // example, (0,64,0) to (3,64,3.5) gives 9 + 12.25 = 21.25, which counts.
                if (dx * dx + dy * dy + dz * dz > 16.0 && !player.m_20159_()) {
                    mark(player, LAST_ACTIVE);
                }
            }
            // Stored on every pass, before the cap check, so the next comparison is always against
            // this pass; the casts truncate, so x 10.9 is kept as 10.
            player.getPersistentData().m_128388_(LAST_POS,
                    new long[]{(long) at.f_82479_, (long) at.f_82480_, (long) at.f_82481_});

            // The passive sources stop at the cap.
            if (Compatibility.get(player, SlothAuthority.SLOTH) >= PASSIVE_CAP) {
                continue;
            }

            // Being carried by a moving vehicle.
            if (player.m_20159_() && player.m_20202_() != null
                    && player.m_20202_().m_20184_().m_165925_() > 0.0025) {
                // The vehicle's m_20184_ must have m_165925_ above 0.0025, so riding a vehicle
                // that stands still gains nothing.
                Compatibility.shift(player, SlothAuthority.SLOTH, 1);
            }

            // Doing nothing: advancements, xp and activity all quiet for three minutes.
            if (idleSince(player, LAST_ADVANCEMENT)
                    && idleSince(player, LAST_XP)
                    && idleSince(player, LAST_ACTIVE)) {
                // All three stamps must be older than IDLE_TICKS; since login stamps all three, a
                // player who has just joined waits at least three minutes before this fires.
                Compatibility.shift(player, SlothAuthority.SLOTH, 1);
            }
        }
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Restarts two of the three idle clocks at once.
        mark(event.getEntity(), LAST_ADVANCEMENT);
        mark(event.getEntity(), LAST_ACTIVE);
        // Earning an advancement lowers Sloth.
        Compatibility.shift(event.getEntity(), SlothAuthority.SLOTH, -4);
    }

    @SubscribeEvent
    public static void onXp(PlayerXpEvent.PickupXp event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Xp restarts only its own clock; it neither counts as activity nor moves Sloth.
        mark(event.getEntity(), LAST_XP);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player p && !p.m_9236_().f_46443_) {
            mark(p, LAST_ACTIVE);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        mark(event.getEntity(), LAST_ADVANCEMENT);
        mark(event.getEntity(), LAST_XP);
        mark(event.getEntity(), LAST_ACTIVE);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        // A pet is not you. One minute per point.
        if (attacker instanceof TamableAnimal pet
                && pet.m_269323_() instanceof Player owner) {
            // The branch always returns, so a pet's kill never lowers its owner's Sloth; with a
            // last point at 5000, the next comes at 6200 at the earliest.
            long now = owner.m_9236_().m_46467_();
            if (now - owner.getPersistentData().m_128454_(LAST_PET_POINT) >= SLOW_TICK) {
                owner.getPersistentData().m_128356_(LAST_PET_POINT, now);
                Compatibility.shift(owner, SlothAuthority.SLOTH, 1);
            }
            return;
        }

        // The hands themselves are neutral: they did the work, not you -
        // unless the config says they count.
        if (event.getSource().m_276093_(SlothDamage.UNSEEN_HANDS)
                && !SlothConfig.HAND_KILLS_COST_SLOTH.get()) {
            return;
        }

        // A hand kill made through SlothDamage.by arrives here with the bearer as attacker, so
        // with handKillsCostSloth on it costs 1 like any other kill.
        if (attacker instanceof Player player && !player.m_9236_().f_46443_) {
            Compatibility.shift(player, SlothAuthority.SLOTH, -1);
        }
    }

    /** Waking up from a bed raises Sloth. */
    @SubscribeEvent
    public static void onWakeUp(PlayerWakeUpEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        Compatibility.shift(event.getEntity(), SlothAuthority.SLOTH, 1);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer().m_9236_().f_46443_) {
            return;
        }
        // Every break counts as activity, even those that cost no Sloth.
        mark(event.getPlayer(), LAST_ACTIVE);
        // Only a result of 0 from m_188503_(100) lets this break lower Sloth.
        if (event.getPlayer().m_217043_().m_188503_(100) != 0) {
            return;
        }
        Compatibility.shift(event.getPlayer(), SlothAuthority.SLOTH, -1);
    }
}
