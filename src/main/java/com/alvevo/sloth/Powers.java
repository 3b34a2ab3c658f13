/*
 * Gives a morphed player the traits of the body it wears, plus one active trick per body. tick
 * runs the passives on every server tick for a morphed player, reapplying effects, fire, flight
 * and fall resets chosen by the worn type. use checks the morph, the config switch and a
 * per-player cooldown, then hands off to fire, which picks spit, blink, hole, listen, sting or an
 * area effect. The sonar leaves entities glowing and records, per level, when each glow ends, and
 * fade must be called to undo them. forget and unwear clear what a player leaves behind.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.world.TempBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The bodies' gifts — what a sloth can do while it wears another body.
 *
 * Each tick the worn body carries its passive effects. On top of that, a body may have one active power, fired on
 * use and held back by a short cooldown; the active powers only work while the morph-powers config switch is on.
 */
public final class Powers {

    /** Ticks between two uses of a power. */
    private static final int COOLDOWN = 40;
    /**
     * Game time from which each player may use a power again, keyed by UUID; a missing entry means
     * ready now. Entries are only written after a trick fires and only removed by forget.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();

    /** Blink's reach in blocks. */
    private static final double BLINK = 24.0;

    /** Damage taken each tick by bodies that water hurts. */
    private static final float WATER_BURN = 1.0F;

    private Powers() {}

    /**
     * Sonar search size, passed with the player's bounding box to the entity lookup in listen.
     */
    private static final double SONAR = 24.0;
    /**
     * Glow length in game ticks, added to the current game time when an entity is remembered.
     */
    private static final int SONAR_HOLDS = 60; // 3 seconds

    /**
     * Drop any cooldown held for a player.
     *
     * @param player the player to forget
     */
    public static void forget(ServerPlayer player) {
        // Removes only the cooldown; glows this player's sonar started stay in GLOWING until fade
        // expires them.
        READY.remove(player.m_20148_());
    }

    /**
     * The periodic effects of the morph — what the worn body carries.
     *
     * @param player the sloth, whatever it wears
     */
    public static void tick(ServerPlayer player) {
        // The morph is checked before the type; a null type means there is nothing to carry, so no
        // passive runs.
        if (!Morph.is(player)) return;
        EntityType<?> worn = Morph.typeOf(player);
        if (worn == null) return;
        passives(player, worn);
    }

    /**
     * What each body carries continuously, by what it is.
     *
     * @param player the sloth, whatever it wears
     * @param worn   what it wears
     */
    private static void passives(ServerPlayer player, EntityType<?> worn) {
        // bodies that water hurts take a small steady price while wet.
        if ((worn == EntityType.f_20566_ || worn == EntityType.f_20567_
                || worn == EntityType.f_20551_ || worn == EntityType.f_20528_)
                && player.m_20070_()) {
            // Runs on every tick the condition holds, so a second of it asks 20 times WATER_BURN
            // of the body.
            player.m_6469_(player.m_269291_().m_269063_(), WATER_BURN);
            fizz(player);
        }

        // bodies that burn in daylight catch fire under an open sky.
        if ((worn == EntityType.f_20501_ || worn == EntityType.f_20524_
                || worn == EntityType.f_20458_ || worn == EntityType.f_20481_ || worn == EntityType.f_20562_
                || worn == EntityType.f_20509_ || worn == EntityType.f_20530_)
                && burning(player)) {
            // Set again on every tick that burning holds, so the fire keeps being renewed while
            // the player stays exposed.
            player.m_20254_(8);
        }

        // flying bodies are allowed to fly.
        if (Morph.flies(player) && !player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }

        // These effects are reapplied every tick with both trailing flags false, so the duration
        // works as a floor: 220 ticks here and 40 below, which leaves a tail once the condition
        // stops.
        if (worn == EntityType.f_20479_ || worn == EntityType.f_20554_) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 220, 0, false, false));
        }
        // water bodies get their effect back while in water.
        if ((worn == EntityType.f_20559_ || worn == EntityType.f_20455_
                || worn == EntityType.f_20563_ || worn == EntityType.f_147039_)
                && player.m_20069_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 40, 0, false, false));
        }
        // and this one is hampered out of it.
        if (worn == EntityType.f_20490_ && !player.m_20069_()) {
            // Amplifier 1 is the effect's second level; like the others, the 40 ticks are topped
            // up every tick the check holds.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
        }
        // kept from sinking in this fluid, with no fall and no fire.
        if (worn == EntityType.f_20482_ && player.m_9236_().m_6425_(player.m_20183_()).m_76152_() == Fluids.f_76195_) {
            // Clamps vertical speed to zero or above so the body can rise but not sink in the
            // fluid the check names; horizontal speed is kept unchanged.
            player.m_20334_(player.m_20184_().f_82479_, Math.max(player.m_20184_().f_82480_, 0.0), player.m_20184_().f_82481_);
            // Fall distance is cleared here and fire ended on the next line, every tick the body
            // stands in that fluid.
            player.f_19789_ = 0.0F;
            player.m_20095_();
        }

        // cushioned landings: no fall damage for these bodies.
        if (worn == EntityType.f_20555_ || worn == EntityType.f_20549_
                || worn == EntityType.f_217014_ || worn == EntityType.f_20508_
                || worn == EntityType.f_20550_ || worn == EntityType.f_20491_
                || worn == EntityType.f_20526_ || worn == EntityType.f_20468_) {
            // Zeroing the fall distance every tick keeps it from building up, so a landing deals
            // nothing however far the drop.
            player.f_19789_ = 0.0F;
        }

        // bodies that jump high.
        if (worn == EntityType.f_20517_ || worn == EntityType.f_217012_ || worn == EntityType.f_147035_) {
            // Amplifier 2 is the third level of the effect, topped up to 40 ticks on every tick.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 2, false, false));
        }
    }

    /** The bodies that may fly. */
    public static boolean flies(EntityType<?> worn) {
        // Takes a type directly, unlike the Morph.flies(player) call in passives. Several of these
        // types also appear in the fall-cushion list, so those flyers take no fall damage either.
        return worn == EntityType.f_20549_ || worn == EntityType.f_20453_
                || worn == EntityType.f_20509_ || worn == EntityType.f_217014_
                || worn == EntityType.f_20491_ || worn == EntityType.f_20550_
                || worn == EntityType.f_20551_ || worn == EntityType.f_20508_
                || worn == EntityType.f_20565_ || worn == EntityType.f_20496_;
    }

    /** Is the sun on it? Daytime, no rain, and open sky above the head. */
    private static boolean burning(ServerPlayer player) {
        // Returns false at night or in rain before the sky is tested; every call reads the
        // player's current level.
        if (!player.m_9236_().m_46461_() || player.m_9236_().m_46471_()) return false;
        // The y is rounded up: at y 64.3 the sky test starts at block 65, while at exactly 64.0 it
        // starts at 64.
        BlockPos head = BlockPos.m_274561_(player.m_20185_(), Math.ceil(player.m_20186_()), player.m_20189_());
        return player.m_9236_().m_45527_(head);
    }

    /** The sound of water meeting a body it hurts. */
    private static void fizz(ServerPlayer player) {
        // Played quietly at 0.4 volume and a high 2.0 pitch, at the player's block position.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12031_,
                SoundSource.PLAYERS, 0.4F, 2.0F);
    }

    /** Take back the flight the worn body gave, unless the player may fly anyway. */
    public static void unwear(ServerPlayer player) {
        // Returns early for players the two checks let fly anyway. Everyone else loses both
        // ability flags, the one passives sets and the second one, which can drop a player
        // mid-air.
        if (player.m_7500_() || player.m_5833_()) return;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_6885_();
    }

    /**
     * Fire the worn body's power. On a cooldown, only while morphed, and only with morph powers enabled.
     *
     * @return true if a power was fired
     */
    public static boolean use(ServerPlayer player) {
        // The cheap checks come first; any early false leaves the cooldown untouched, so a refused
        // use costs nothing.
        if (!Morph.is(player) || !SlothConfig.MORPH_POWERS.get()) return false;
        EntityType<?> worn = Morph.typeOf(player);
        if (worn == null) return false;
        // Example: a use at game time 1000 stores 1040, so a try at 1039 is refused and one at
        // 1040 goes through.
        long now = player.m_9236_().m_46467_();
        Long ready = READY.get(player.m_20148_());
        if (ready != null && now < ready) return false;
        // The cooldown is only written after fire reports success. A refused blink, a sonar that
        // heard nothing or a sting with no target can therefore be retried on the next tick.
        if (!fire(player, worn)) return false;
        READY.put(player.m_20148_(), now + COOLDOWN);
        return true;
    }

    // ── each body, its one trick ───────────────

    /**
     * The bodies that can do something — each its one trick.
     *
     * @param player the sloth using the power
     * @param worn   what it wears, so we know which trick is its
     * @return true if it had a trick that fired on this body
     */
    private static boolean fire(ServerPlayer player, EntityType<?> worn) {
        // The types are checked in order and the first match returns. The spit, blast and area
        // branches always report success; blink, listen and sting pass on what their helper
        // returns.
        if (worn == EntityType.f_20551_) {
            spit(player, 1.0);
            return true;
        }
        if (worn == EntityType.f_20453_) {
            // Same trick as above with 2.5 in place of 1.0 as the power multiplier for the look.
            spit(player, 2.5);
            return true;
        }
        if (worn == EntityType.f_20566_ || worn == EntityType.f_20521_ || worn == EntityType.f_20565_) {
            return blink(player);
        }
        if (worn == EntityType.f_20558_) {
            // Blocks are broken first by hole, which obeys the game rule. The explosion that
            // follows uses ExplosionInteraction.NONE, so all terrain damage comes from hole.
            hole(player.m_284548_(), player.m_20182_(), 3.0F);
            player.m_9236_().m_254849_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    3.0F, Level.ExplosionInteraction.NONE);
            // The wearer always takes 8 damage from its own blast, whatever the game rule, on top
            // of any harm the explosion itself deals.
            player.m_6469_(player.m_269291_().m_269036_(player, player), 8.0F);
            return true;
        }
        if (worn == EntityType.f_217015_) {
            return listen(player);
        }
        if (worn == EntityType.f_20550_ || worn == EntityType.f_20554_) {
            return sting(player);
        }
        if (worn == EntityType.f_20480_ || worn == EntityType.f_147034_) {
            // Every living entity in the 6.0 box around the player except the player gets the
            // effect for 100 ticks at level 0. The branch reports success even when nobody was
            // near.
            for (LivingEntity near : player.m_9236_().m_45976_(LivingEntity.class,
                    player.m_20191_().m_82400_(6.0))) {
                if (near == player) continue;
                near.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
            }
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12441_,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
        return false;
    }

    /** A small fireball shot along the look, faster with more power. */
    private static void spit(ServerPlayer player, double power) {
        Vec3 look = player.m_20154_();
        SmallFireball ball = new SmallFireball(player.m_9236_(), player,
                look.f_82479_ * power, look.f_82480_ * power, look.f_82481_ * power);
        // Starts the ball 1.5 blocks out along the horizontal look and 0.2 below eye height, away
        // from the shooter.
        ball.m_6034_(player.m_20185_() + look.f_82479_ * 1.5, player.m_20188_() - 0.2, player.m_20189_() + look.f_82481_ * 1.5);
        player.m_9236_().m_7967_(ball);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Breaks a rough sphere of weak blocks around a point, if the mob-griefing rule allows it. */
    private static void hole(ServerLevel level, Vec3 at, float power) {
        // Stops before any block is read when the game rule is off.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        BlockPos c = BlockPos.m_274446_(at);
        int r = (int) Math.ceil(power);
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-r, -r, -r), c.m_7918_(r, r, r))) {
            // With power 3, r is 3 and the cube spans -3..3 on each axis, 343 positions. Each
            // position's cutoff is 3 times a random factor from 0.75 up, so anything within 2.25
            // is always taken and farther blocks depend on the draw, which gives a ragged edge.
            if (Math.sqrt(p.m_123331_(c)) <= power * (0.75 + 0.25 * level.f_46441_.m_188501_())) {
                BlockState state = level.m_8055_(p);
                // Only blocks whose value from this check is at most 9.0 are passed to TempBlocks.
                if (state.m_60734_().m_7325_() <= 9.0F) {
                    TempBlocks.breakBlock(level, p, false);
                }
            }
        }
    }

    /** Teleports the player to where they look, up to the blink reach, stopping short of a block hit. */
    private static boolean blink(ServerPlayer player) {
        // Refuses under the same check that hurts the water-hurt bodies in passives, and returns
        // false so no cooldown is set.
        if (player.m_20070_()) return false;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The ray runs from the eye 24 blocks along the look. It stops on block collision shapes
        // and ignores fluids, so it passes through water.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(BLINK)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit the target steps back one look vector from the hit point so the landing
        // stays off the face. With no hit the target is the full 24-block point, which may be in
        // midair.
        Vec3 there = hit.m_6662_() == HitResult.Type.BLOCK
                ? hit.m_82450_().m_82546_(look)
                : eye.m_82549_(look.m_82490_(BLINK));
        // The same sound plays twice: here at the old position, then after the move, where the
        // position is read again.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        // The target is an eye position, so y is lowered by the value read from the player to
        // place the feet below it.
        player.m_6021_(there.f_82479_, there.f_82480_ - player.m_20192_(), there.f_82481_);
        // Clears fall built up before the blink; a drop after arriving in midair counts from zero.
        player.f_19789_ = 0.0F;
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /** The sonar: every moving entity nearby glows for a few seconds. */
    private static boolean listen(ServerPlayer player) {
        int heard = 0;
        for (Entity near : player.m_9236_().m_45933_(player,
                player.m_20191_().m_82400_(SONAR))) {
            // A squared speed below 1.0e-4 means under 0.01 blocks per tick.
            if (near.m_20184_().m_82556_() < 1.0e-4) continue; // only things that are moving
            near.m_146915_(true);
            // Ends at now plus 60. An entity heard again only has its end time replaced, because
            // the map keeps one time per id.
            remember(player.m_284548_(), near.m_19879_(), player.m_9236_().m_46467_() + SONAR_HOLDS);
            heard++;
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 0.6F, 1.6F);
        // The sound plays either way, but only a hit counts as fired, so a silent sonar sets no
        // cooldown.
        return heard > 0;
    }

    /** The sting: the first living thing close in front is poisoned and hurt. */
    private static boolean sting(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        for (LivingEntity near : player.m_9236_().m_45976_(LivingEntity.class,
                player.m_20191_().m_82400_(3.0))) {
            if (near == player) continue;
            // Points from the eye to the target's mid-height. A positive dot product with the look
            // means the target lies up to 90 degrees off the look, in front of the player.
            Vec3 to = near.m_20182_().m_82520_(0.0, near.m_20206_() * 0.5, 0.0).m_82546_(eye);
            if (to.m_82526_(player.m_20154_()) > 0.0) {
                // Only the first front-facing entity in the lookup's order is stung; the rest are
                // untouched.
                near.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
                near.m_6469_(player.m_269291_().m_269075_(player), 2.0F);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11692_,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        }
        return false;
    }

    /** Entity ids registered through remember, with the game time their glow ends. */
    private static final Map<Integer, Long> GLOWING = new HashMap<>();

    /** Entity ids lit by the sonar, per level, with the game time their glow ends. */
    private static final Map<ResourceKey<Level>, Map<Integer, Long>> GLOWING_IN = new HashMap<>();

    /** Register an entity of a given level whose glow should be undone at a given tick. */
    private static void remember(ServerLevel level, int entityId, long until) {
        GLOWING_IN.computeIfAbsent(level.m_46472_(), k -> new HashMap<>()).put(entityId, until);
    }

    /** Register an entity whose glow should be undone at a given tick. */
    public static void remember(int entityId, long until) {
        GLOWING.put(entityId, until);
    }

    /** Undo expired glows. */
    public static void fade(ServerLevel level) {
        // Example: an entity remembered until 1060 keeps glowing through 1059 and is cleared at
        // 1060. Its entry is dropped even when the id no longer resolves in this level, so stale
        // ids do not linger.
        long now = level.m_46467_();
        fade(level, GLOWING, now);
        Map<Integer, Long> here = GLOWING_IN.get(level.m_46472_());
        if (here != null) fade(level, here, now);
    }

    private static void fade(ServerLevel level, Map<Integer, Long> glowing, long now) {
        glowing.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) return false;
            Entity was = level.m_6815_(entry.getKey());
            if (was != null) was.m_146915_(false);
            return true;
        });
    }
}
