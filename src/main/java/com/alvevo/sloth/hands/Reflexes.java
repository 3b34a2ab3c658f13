/*
 * Automatic hand reactions run while the player is in passive mode, plus the guard's own swat.
 * keepPassive and swat scan projectiles within SWAT_SCAN and use intercept to find one that will
 * pass close, aiming at its catch point. reflex takes a free hand, aims a blow through
 * Blows.aimBlow and records which entity is marked and how long the hand lives. tickReflex counts
 * the hand down and calls deliver once its swing lands. answer strikes back at living attackers,
 * with cooldowns stored in Hands.REFLEX_READY.
 */
package com.alvevo.sloth.hands;

import com.alvevo.authcore.api.BladeCut;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.jobs.WatchVolleyJob;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Automatic hand reactions: swatting incoming projectiles and striking back at attackers while in passive mode,
 * plus the guard's own swat.
 */
public final class Reflexes {
    private Reflexes() {
    }

    /** Swing speed of guard and reflex blows. */
    public static final double GUARD_SWING = 1.2D;
    /** Extra ticks a reflex hand lives past its swing. */
    public static final int REFLEX_AFTER = 4;
    /** Ticks before another attacker is answered. */
    public static final int REFLEX_COOLDOWN = 20;
    /** Radius searched for incoming projectiles. */
    public static final double SWAT_SCAN = 28.0D;
    /** Ticks for a swat swing. */
    public static final int SWAT_TICKS = 6;
    /** Below this speed a shot's heading is not trusted. */
    public static final double SWAT_MIN_SPEED = 0.25D;
    /** How close to us, across the flight, a shot must pass to be worth stopping. */
    public static final double SWAT_MISS_SQ = 2.56D;
    /** Ticks before another attacker is answered after a volley starts. */
    public static final int VOLLEY_COOLDOWN = 100;

    /**
     * Sends a free hand on a quick blow at target, marking the entity it strikes. Returns null when no hand is free.
     */
    public static Hands.Hand reflex(final ServerPlayer player, final Vec3 target, final int ticks, final int mark) {
        final Hands.Hand hand = Hands.free(player);
        if (hand == null) return null;
        hand.state = Hands.REFLEX;
        hand.size = 0.9F;
        hand.restPos = hand.pos;
        Blows.aimBlow(player, hand, target, ticks, GUARD_SWING);
        hand.markId = mark;
        // The hand lives its swing plus REFLEX_AFTER, so a 6-tick swat lasts 10 ticks.
        hand.life = ticks + REFLEX_AFTER;
        return hand;
    }

    /**
     * Sends a reflex hand to a spot carrying a tool.
     */
    public static void bring(final ServerPlayer player, final Vec3 to, final int toolId) {
        // A 12-tick swing, and the tool is attached only when a hand was free.
        final Hands.Hand hand = reflex(player, to, 12, -1);
        if (hand != null) hand.tool = toolId;
    }

    /**
     * Counts down a reflex hand, delivers its blow when the swing lands, and releases it when its time is up or
     * the player has no hands.
     */
    public static void tickReflex(final ServerPlayer player, final Hands.Hand hand) {
        hand.life--;
        // restPos is reset to the shoulder every tick, so the hand returns to where the player is
        // now rather than where it started.
        hand.restPos = UnseenHandEntity.shoulderOf(player, hand.slot);
        // landed is cleared before deliver, so each landing gives exactly one blow.
        if (Blows.swing(hand) && hand.landed) {
            hand.landed = false;
            deliver(player, hand);
        }
        if (hand.life <= 0 || !SlothAuthority.hasHands(player)) Hands.release(hand);
    }

    /**
     * The strike: send a projectile back the way it came (or remove it), or hurt and knock back a living target.
     */
    public static void deliver(final ServerPlayer player, final Hands.Hand hand) {
        final Entity there = player.m_9236_().m_6815_(hand.markId);
        // The marked id is looked up at the moment the blow lands. If that entity is neither a
        // projectile nor living, nothing happens.
        if (there instanceof final Projectile shot) {
            // A swatted arrow loses its crit.
            if (shot instanceof final AbstractArrow arrow) arrow.m_36762_(false);
            // If BladeCut.sendBack returns false, the shot is removed instead.
            if (!BladeCut.sendBack(shot, player)) shot.m_146870_();
        } else if (there instanceof final LivingEntity living) {
            living.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, HandModes.guardHit()));
            living.m_147240_(0.3F, player.m_20185_() - living.m_20185_(), player.m_20189_() - living.m_20189_());
        }
    }

    /**
     * Idle auto-guard: send a reflex hand at the first projectile that will pass close.
     */
    public static void keepPassive(final ServerPlayer player) {
        // Passive mode only, and not while guarding.
        if (!HandModes.passive(player) || HandModes.guarding(player) || !SlothAuthority.hasHands(player)) return;
        final Vec3 eye = player.m_146892_();
        // Skip own shots, fishing hooks and shots a hand is already on.
        for (final Projectile p : player.m_9236_().m_45976_(Projectile.class, player.m_20191_().m_82400_(SWAT_SCAN))) {
            // Passing null to Hands.busy skips any projectile a hand is already marking.
            if (p.m_19749_() == player || !p.m_6084_() || p instanceof FishingHook || Hands.busy(player, null, p.m_19879_())) continue;
            final Vec3 intercept = intercept(eye, p.m_20182_(), p.m_20184_());
            if (intercept == null) continue;
            // Only one shot is handled per call: the method returns after the first match, even
            // when no hand was free.
            reflex(player, intercept, SWAT_TICKS, p.m_19879_());
            return;
        }
    }

    /**
     * Strike back at a living attacker with a free hand, or with a volley at stage 3.
     */
    public static void answer(final ServerPlayer player, final Entity hitter) {
        if (!HandModes.passive(player) || HandModes.guarding(player) || !SlothAuthority.hasHands(player)) return;
        if (!(hitter instanceof final LivingEntity living) || hitter == player) return;
        final long now = player.m_9236_().m_46467_();
        final Long ready = Hands.REFLEX_READY.get(player.m_20148_());
        if (ready != null && now < ready) return;
        // A hand is already on this attacker.
        if (Hands.busy(player, null, hitter.m_19879_())) return;
        // Aim at the attacker's upper body.
        final Vec3 aim = living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.6D, 0.0D);
        // Attackers more than 20 from the eye are not answered, and no cooldown is stamped.
        if (aim.m_82554_(player.m_146892_()) > 20.0D) return;
        if (Moveset.stageOf(player) == 3 && !Legs.massed(player)) {
            // At stage 3, unless massed, a volley answers instead, at a longer cooldown.
            HandPool.of(player).start(player, new WatchVolleyJob(living), now);
            Hands.REFLEX_READY.put(player.m_20148_(), now + VOLLEY_COOLDOWN);
            return;
        }
        // The cooldown is stamped only when a hand was really sent, so a later hit can try again.
        if (reflex(player, aim, 12, hitter.m_19879_()) == null) return;
        Hands.REFLEX_READY.put(player.m_20148_(), now + REFLEX_COOLDOWN);
    }

    /**
     * Where to put the guard: a spot a little ahead along a shot's flight, if the shot will pass close to us.
     *
     * @param eye the spot to come close to
     * @return the catch point, or null when the shot is going the other way, going elsewhere, too slow to be
     *     worth believing, or the catch point is too far away
     */
    public static Vec3 intercept(final Vec3 eye, final Vec3 pos, final Vec3 vel) {
        final double speed = vel.m_82553_();
        // Slower than 0.25 per tick and the shot is ignored.
        if (speed < SWAT_MIN_SPEED) return null;
        final Vec3 to = eye.m_82546_(pos);
        // A dot product of 0 or less means the shot is moving away or across, not toward the eye.
        if (to.m_82526_(vel) <= 0.0D) return null;
        final Vec3 along = vel.m_82490_(1.0D / speed);
        // s is how far along the flight the closest approach lies. The leftover squared distance
        // must be at most 2.56, a 1.6 radius, for the shot to count.
        final double s = to.m_82526_(along);
        if (to.m_82546_(along.m_82490_(s)).m_82556_() > SWAT_MISS_SQ) return null;
        // The catch point is always 3.72 ticks of velocity ahead of the shot, whatever s is. A
        // shot moving 2 per tick is met 7.44 ahead of where it is now.
        final Vec3 intercept = pos.m_82549_(vel.m_82490_(3.72F));
        // Too far out to reach.
        return intercept.m_82554_(eye) > 20.0D ? null : intercept;
    }

    /**
     * The guard's swat: aim the guard hand at the first projectile that will pass close.
     */
    public static boolean swat(final ServerPlayer player, final Hands.Hand guard) {
        final Vec3 eye = player.m_146892_();
        for (final Projectile p : player.m_9236_().m_45976_(Projectile.class, player.m_20191_().m_82400_(SWAT_SCAN))) {
            // Here the guard is passed to Hands.busy, where keepPassive passes null.
            if (p.m_19749_() == player || !p.m_6084_() || p instanceof FishingHook || Hands.busy(player, guard, p.m_19879_())) continue;
            final Vec3 intercept = intercept(eye, p.m_20182_(), p.m_20184_());
            if (intercept == null) continue;
            // Only the first shot that fits is aimed at. With none, it returns false and the guard
            // is left as it was.
            guard.restPos = guard.pos;
            Blows.aimBlow(player, guard, intercept, SWAT_TICKS, GUARD_SWING);
            guard.markId = p.m_19879_();
            return true;
        }
        return false;
    }
}
