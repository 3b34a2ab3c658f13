/*
 * Routes Forge and authcore game events into the mod's limb, morph, hands, tools, dissection and
 * finger systems, and each static handler either cancels the event or hands it to one of those
 * classes. Server ticks and player ticks drive their per-tick state, and logout clears the
 * per-player state they keep, including the LAST_FINGER map held here. The two LivingDeathEvent
 * handlers depend on priority: onDeath runs at HIGHEST and may cancel the death through
 * inheritance, while onRealDeath runs at LOWEST. Forge handlers do not receive cancelled events by
 * default, so onRealDeath never sees a death that inheritance saved.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.api.CooldownsResetEvent;
import com.alvevo.authcore.api.TouchEvent;
import com.alvevo.authcore.sonar.Sonar;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.Reflexes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = SlothMod.MOD_ID)
public final class SlothEvents {

    private SlothEvents() {}

    @SubscribeEvent
    public static void onMend(TouchEvent event) {
        // Touch events not marked "mend" pass through untouched. Restore runs only when a limb is
        // lost or the bend value is nonzero, so a whole, straight body is left alone.
        if (!event.is("mend")) return;
        LivingEntity body = event.target();
        if (Limbs.anyLost(body) || Limbs.bentBy(body) != 0) Limbs.restore(body);
    }

    // ---------- Server tick ----------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Powers.fade runs for every ServerLevel the server returns before any player is ticked.
        for (ServerLevel level : event.getServer().m_129785_()) {
            Powers.fade(level);
        }
        // Each listed ServerPlayer is ticked through Hands, and then Dissection ticks once with
        // the whole server.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            Hands.tick(player);
        }
        Dissection.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Hands, Dissection and LastTarget accept any player, while the stores that take a
        // ServerPlayer are cleared inside the pattern checks. A store left out here would keep its
        // entry after the player leaves.
        Hands.forget(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer gone) {
            Rites.forget(gone);
            Powers.forget(gone);
            Sonar.forget(gone);
            Providence.forget(gone);
            Tools.forget(gone);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            Digs.forget(player);
        }
        Dissection.forget(event.getEntity());
        // Drops the finger debounce timestamp, so LAST_FINGER only holds entries for players who
        // are still online.
        LAST_FINGER.remove(event.getEntity().m_20148_());
        LastTarget.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        if (event.getEntity().m_9236_().f_46443_) {
            // clientside: apply the morph shape (width, height, eye height) as known to the client
            if (event.getEntity() instanceof Player player) {
                // The shape is used only if it is non-null with a positive width (index 0) and
                // height (index 1). Index 2 is the eye height, so {0.6, 1.8, 1.62} gives a 0.6 by
                // 1.8 box with eyes at 1.62.
                float[] shape = Morph.clientShape.apply(player);
                if (shape != null && shape[0] > 0 && shape[1] > 0) {
                    event.setNewSize(EntityDimensions.m_20395_(shape[0], shape[1]));
                    event.setNewEyeHeight(shape[2]);
                }
            }
            // The client branch always returns here, so the crawling and morph logic below only
            // ever runs on the server.
            return;
        }
        // crawling takes priority over any morph shape
        EntityDimensions crawling = Limbs.crawlingSize(event.getEntity());
        if (crawling != null) {
            event.setNewSize(crawling);
            // The eye height is 0.8 times the crawling dimensions' f_20378_ value, so 0.6 gives
            // 0.48.
            event.setNewEyeHeight(crawling.f_20378_ * 0.8F);
            return;
        }
        // Non-players and unmorphed players keep the size Forge already computed.
        if (!(event.getEntity() instanceof Player player) || !Morph.is(player)) return;
        // no usable size: keep the default dimensions
        float width = Morph.widthOf(player);
        float height = Morph.heightOf(player);
        if (width <= 0 || height <= 0) return;
        event.setNewSize(EntityDimensions.m_20395_(width, height));
        event.setNewEyeHeight(Morph.eyeOf(player));
    }

    @SubscribeEvent
    public static void onHurt(LivingAttackEvent event) {
        // entities busy with dissection cannot attack
        if (event.getSource().m_7639_() != null && Dissection.busy(event.getSource().m_7639_())) {
            // Cancelling at the attack stage stops the hit before any LivingHurtEvent handler,
            // including onHurtMarksFoe, can run.
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer bearer) {
            // A fireproof morph ignores every damage source carrying the f_268745_ damage-type
            // tag. Reflexes only answer attacks that pass this check.
            if (Morph.fireproof(bearer) && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
                event.setCanceled(true);
                return;
            }
            // The attacker from m_7639_ can be null, as the check at the top of this method
            // allows, and it is passed to Reflexes unchanged.
            Reflexes.answer(bearer, event.getSource().m_7639_());
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Severing only runs in server levels, with the blast position, a 4-block reach and the
        // exploder.
        if (event.getLevel() instanceof ServerLevel level) {
            // severing reach of 4 blocks around the blast
            Severing.explosion(level, event.getExplosion().getPosition(), 4.0F,
                    event.getExplosion().getExploder());
        }
    }

    @SubscribeEvent
    public static void onHurtMarksFoe(LivingHurtEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // A busy entity reports every hit to Dissection, whoever the attacker is.
        if (Dissection.busy(event.getEntity())) Dissection.struck(event.getEntity(), attacker);
        // both the victim and the attacker mark each other as foes when they have hands
        if (event.getEntity() instanceof ServerPlayer bearer && SlothAuthority.hasHands(bearer)) {
            // Foes are marked in both directions, so in a fight between two hand bearers each one
            // marks the other.
            HandModes.markFoe(bearer, attacker);
        }
        if (attacker instanceof ServerPlayer attackerPlayer && SlothAuthority.hasHands(attackerPlayer)) {
            HandModes.markFoe(attackerPlayer, event.getEntity());
        }
    }

    // ---------- Player tick ----------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer bearer) {
            // gilled morphs keep their air supply full
            if (Morph.gilled(bearer)) bearer.m_20301_(bearer.m_6062_());
            // ServerPlayers get Limbs.tick here, and onLivingTick skips players, so every body
            // ticks its limbs only once per tick.
            Limbs.tick(bearer);
            Rites.tick(bearer);
            Powers.tick(bearer);
            Providence.tick(bearer);
            Tools.tick(bearer);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side entities and all players are skipped, because players are already ticked in
        // onPlayerTick.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity() instanceof Player) return;
        Limbs.tick(event.getEntity());
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // The same Limbs.canUse check on the interacting hand also guards right-clicks on blocks
        // and entities in the next two handlers.
        if (!Limbs.canUse(event.getEntity(), event.getHand())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!Limbs.canUse(event.getEntity(), event.getHand())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (!Limbs.canUse(event.getEntity(), event.getHand())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPunch(PlayerInteractEvent.LeftClickBlock event) {
        // A lost main arm cancels punching a block. Otherwise, for server players, the block state
        // at the punched position goes to Tools.
        if (Limbs.lostMainArm(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer bearer) {
            Tools.punched(bearer, event.getLevel().m_8055_(event.getPos()));
        }
    }

    @SubscribeEvent
    public static void onSwing(AttackEntityEvent event) {
        // A lost main arm cancels attacking entities altogether.
        if (Limbs.lostMainArm(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Cancelling BreakSpeed stops mining progress. Tools.worked is called here and again in
        // onBroken when a block actually breaks.
        if (Limbs.lostMainArm(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer bearer) {
            Tools.worked(bearer);
        }
    }

    @SubscribeEvent
    public static void onBroken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer bearer) Tools.worked(bearer);
    }

    @SubscribeEvent
    public static void onStartUsing(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Projectile weapons are checked with canDrawBow, and every other item with canUse on the
        // hand that holds it, as m_7655_ still names the last hand used when a use starts.
        boolean drawing = event.getItem().m_41720_() instanceof ProjectileWeaponItem;
        InteractionHand hand = player.m_21120_(InteractionHand.OFF_HAND) == event.getItem()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (drawing ? !Limbs.canDrawBow(player) : !Limbs.canUse(player, hand)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onShield(ShieldBlockEvent event) {
        // A wrecked off arm cannot block with a shield, because cancelling the event makes the
        // block fail.
        if (event.getEntity() instanceof Player player && Limbs.wreckedOffArm(player)) event.setCanceled(true);
    }

    // ---------- Wrecked limb's uses (off arm) ----------
    // A wrecked off arm can still be used, but badly: placing blocks and throwing
    // hurt the player, and drawing a bow is slowed.

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Limbs.wreckedOffArm(player)) return;
        // Each block placed with a wrecked off arm costs 2f of self-damage.
        selfInflicted(player, 2f);
    }

    @SubscribeEvent
    public static void onDrawing(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!Limbs.wreckedOffArm(player)) return;
        // Only projectile weapons used by a player with a wrecked off arm are affected, and on odd
        // ticks the draw goes on.
        if (!(event.getItem().m_41720_() instanceof ProjectileWeaponItem)) return;
        // stall the remaining use duration on even ticks, slowing the draw
        if (player.f_19797_ % 2 == 0) event.setDuration(event.getDuration() + 1);
    }

    @SubscribeEvent
    public static void onHeavyThrow(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Limbs.wreckedOffArm(player)) return;
        // Releasing a trident with a wrecked off arm costs 6f, and stopping the use of any other
        // item costs nothing.
        if (event.getItem().m_41720_() instanceof TridentItem) selfInflicted(player, 6f);
    }

    @SubscribeEvent
    public static void onLightThrow(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the item kinds accepted by thrown cost 2f. Every other right-click item passes with
        // no damage.
        if (!Limbs.wreckedOffArm(player) || !thrown(event.getItemStack())) return;
        selfInflicted(player, 2f);
    }

    private static void selfInflicted(ServerPlayer player, float damage) {
        // The player damages itself using the source from m_287172_, with the damage passed
        // unchanged as the hurt amount.
        player.m_6469_(player.m_269291_().m_287172_(), damage);
    }

    private static boolean thrown(ItemStack stack) {
        Item item = stack.m_41720_();
        // These are instanceof checks, so subclasses count too. For example, splash and lingering
        // potions both extend ThrowablePotionItem.
        return item instanceof SnowballItem
                || item instanceof EggItem
                || item instanceof EnderpearlItem
                || item instanceof ThrowablePotionItem
                || item instanceof ExperienceBottleItem;
    }

    // ---------- Limb sync ----------

    @SubscribeEvent
    public static void onStartTrackingLimbs(PlayerEvent.StartTracking event) {
        // Limb data is only sent when the tracked entity has a lost or twisted limb, so unharmed
        // bodies cost no packet. This handler and onStartTracking both fire on every StartTracking
        // event.
        if (event.getEntity() instanceof ServerPlayer viewer
                && (Limbs.anyLost(event.getTarget()) || Limbs.anyTwisted(event.getTarget()))) {
            SlothNetwork.sendLimbsTo(viewer, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        LimbCommand.register(event.getDispatcher());
    }

    // ---------- Real death reverts EVERYTHING ----------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRealDeath(LivingDeathEvent event) {
        // Because this handler runs at LOWEST priority, it only sees deaths that no handler,
        // onDeath included, has cancelled. The morph is then cleared and the tools are returned.
        if (event.getEntity() instanceof ServerPlayer bearer) {
            Morph.clear(bearer);
            Tools.giveBack(bearer);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Tools.reborn runs on every clone and is given the new player entity.
        Tools.reborn(event.getEntity());
    }

    @SubscribeEvent
    public static void onCooldownsReset(CooldownsResetEvent event) {
        // Hands cooldowns are reset for any player, while Powers state is cleared only for
        // ServerPlayers.
        Hands.resetCooldowns(event.getPlayer());
        if (event.getPlayer() instanceof ServerPlayer bearer) Powers.forget(bearer);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The morph is sent again after respawning so the client's shape matches the server.
        if (event.getEntity() instanceof ServerPlayer bearer) SlothNetwork.sendMorph(bearer);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer subject) {
            // Only player targets get morph sync, while limb sync for any living target is handled
            // in onStartTrackingLimbs.
            SlothNetwork.sendMorphTo(viewer, subject);
        }
    }

    // ---------- Inheritance & sync ----------

    /**
     * Inheritance. When a Sloth is about to die and fingers are enabled, try to inherit into a host.
     * If that succeeds, the death is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer bearer)) return;
        if (!SlothAuthority.isSloth(bearer) || !SlothConfig.FINGERS.get()) return;

        // The cancel and the WAKE_IN_HOST report of 1 happen only when inherit returns true.
        // Otherwise the death goes on to onRealDeath.
        if (Fingers.inherit(bearer)) {
            event.setCanceled(true);
            Moveset.report(bearer, Devotion.Kind.WAKE_IN_HOST, 1);
        }
    }

    // Game time of each player's last finger action, to debounce repeated interact events.
    private static final Map<UUID, Long> LAST_FINGER = new HashMap<>();

    /**
     * Fingers by sneaking + right-clicking a living entity with an empty main hand: an unclaimed
     * target gets a finger planted; on a target whose finger is yours, a choice is attempted and,
     * failing that, the finger is pulled.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer bearer)) return;
        if (!(event.getTarget() instanceof LivingEntity host)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!bearer.m_6144_() || !bearer.m_21120_(event.getHand()).m_41619_()) return; // sneak + bare hand

        if (!SlothAuthority.isSloth(bearer) || !SlothConfig.FINGERS.get()) return;
        // The event is cancelled before the debounce, so clicks that arrive too soon are still
        // consumed and do nothing.
        event.setCanceled(true); // we own this interaction — nothing else should happen
        long now = bearer.m_9236_().m_46467_();
        Long last = LAST_FINGER.get(bearer.m_20148_());
        // With an action at game time 100, a click at 105 is ignored, and one at 110 is accepted
        // because 110 - 100 is not under 10.
        if (last != null && now - last < 10) return; // one finger action per 10 ticks
        LAST_FINGER.put(bearer.m_20148_(), now);

        // An unowned host gets a finger planted. A host you own is chosen, and pulled if it
        // already was. A host owned by someone else is left alone.
        UUID owner = Fingers.owner(host);
        if (owner == null) {
            Fingers.plant(bearer, host);
        } else if (owner.equals(bearer.m_20148_()) && !Fingers.choose(bearer, host)) {
            Fingers.pull(bearer, host);
        }
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Modes, morph and limbs are pushed to the joining player itself.
            SlothNetwork.sendModes(player);
            SlothNetwork.sendMorph(player);
            SlothNetwork.sendLimbs(player);
        }
    }
}
