/*
 * Keeps a set of guard hands posted beside the bearer. The static keep starts or stops the job
 * from the guard mode, the march state and whether the bearer has hands at all. Each tick, tick
 * gives back or takes hands until the count matches the wanted number, then runs guard on each
 * hand with a rank counted per side. A guard either finishes a running swing and calls blow when
 * it lands, or holds its post, swats, waits out its cooldown and then aims at the target prey
 * picks.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.api.BladeCut;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.hands.Blows;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.Reflexes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Guard hands posted beside the bearer: as many as the guard mode grants while guarding, plus
 * two more on the stage-2 march while the legs are not massed. Each guard swats what
 * {@link Reflexes} catches and, off cooldown, strikes the nearest visible hostile in reach.
 * The job runs while there are guards to field and the bearer has hands.
 */
public final class WatchJob extends HandJob {

      /**
       * RANGE limits the prey search. SWING is passed to Blows.aimBlow with each aimed blow.
       */
      private static final double RANGE = 6.0, SWING = 1.2;
      /**
       * After aiming, a guard waits 30 of its own idle ticks before it can aim again. Ticks spent
       * swinging or swatting don't count down.
       */
      private static final int COOLDOWN = 30;
      private static final float STAGGER_AFTER = 0.5F;

      /** Extra guards fielded on the stage-2 march. */
      private static final int MARCH_GUARDS = 2;

      @Override
      public Priority priority() {
            return Priority.WATCH;
      }

      @Override
      public int minimum() {
            return 0;
      }

      @Override
      public boolean done() {
            // Never finishes by itself. keep stops it with DEACTIVATED once guards are no longer
            // wanted.
            return false;
      }

      /** Starts the watch when guards are wanted and stops it when they are not. */
      public static void keep(ServerPlayer bearer, long now) {
            final HandPool pool = HandPool.of(bearer);
            WatchJob watch = pool.find(WatchJob.class);
            // Reads as (not guarding and no march pair) or no hands. Either case stops a running
            // watch and starts nothing.
            if (!HandModes.guarding(bearer) && !marchGuards(bearer) || !SlothAuthority.hasHands(bearer)) {
                  if (watch != null) {
                        pool.stop(bearer, watch, EndReason.DEACTIVATED);
                  }
                  return;
            }
            if (watch == null) {
                  pool.start(bearer, new WatchJob(), now);
            }
      }

      @Override
      public void tick(HandPool pool, ServerPlayer bearer, long now) {
            // Guards wanted: the mode's guards while guarding, plus the march pair.
            final int wanted = (HandModes.guarding(bearer) ? HandModes.guards(bearer) : 0)
                  + (marchGuards(bearer) ? MARCH_GUARDS : 0);

            // Give back the newest guards beyond the wanted count.
            while (hands.size() > wanted) {
                  // Trims from the end of the list, which drops the most recently added guards
                  // first.
                  pool.give(this, hands.get(hands.size() - 1));
            }
            while (hands.size() < wanted) {
                  Hands.Hand fresh = pool.take(bearer, this, otherSide());
                  if (fresh == null) {
                        break;
                  }
                  fresh.state = Hands.GUARD;
                  fresh.size = 0.8F;
                  // A life of 0 is a spent cooldown, so a new guard can aim on its first idle
                  // tick.
                  fresh.life = 0; // may strike now
            }

            // Ranks count separately per side. Hands on sides 1, -1, 1 get ranks 0, 0 and 1, so
            // each side fills its own formation slots from the front.
            int rightRank = 0, leftRank = 0;
            for (Hands.Hand h : hands) {
                  int side = Hands.sideOf(h);
                  guard(pool, bearer, h, side > 0 ? rightRank++ : leftRank++, side);
            }
      }

      /** The march pair is fielded on the stage-2 march while the legs are not massed. */
      private static boolean marchGuards(ServerPlayer bearer) {
            return Legs.marching(bearer) && Moveset.stageOf(bearer) == 2 && !Legs.massed(bearer);
      }

      /** The side with fewer guards, so pairs stay split left and right. */
      private int otherSide() {
            int right = 0, left = 0;
            for (Hands.Hand h : hands) {
                  if (Hands.sideOf(h) > 0) {
                        right++;
                  } else {
                        left++;
                  }
            }
            // Ties go to side 1, so an empty job fields its first guard there and the second on
            // side -1.
            return right <= left ? 1 : -1;
      }

      /**
       * One guard's tick: finish a running swing and land its blow, or hold the post facing
       * outward, swat, count down the cooldown and aim a blow at the nearest prey.
       */
      private void guard(HandPool pool, ServerPlayer bearer, Hands.Hand h, int rank, int side) {
            Vec3 post = HandFrames.look(bearer, Formations.guard(rank), side);
            h.mirrored = side < 0;
            h.restPos = post;
            // Carry the hand along with the bearer's movement.
            HandMotion.put(h, h.pos.m_82549_(Hands.moved(bearer)));
            if (Blows.swing(h)) {
                  h.fingers = null;
                  h.palm = null;
                  // landed is cleared before the blow, so each landing triggers blow only once.
                  if (h.landed) {
                        h.landed = false;
                        blow(bearer, h);
                  }
                  return;
            }
            // An idle guard clears its mark. From then on only a new aim gives blow a target.
            h.markId = -1;
            pool.place(h, post, HandMotion.Profile.FOLLOW, 0.6);
            // Turn the palm outward, away from the bearer's head.
            Vec3 outward = h.pos.m_82546_(bearer.m_20182_().m_82520_(0, 1.6, 0));
            if (outward.m_165925_() > 1.0E-6) {
                  Vec3 out = new Vec3(outward.f_82479_, 0, outward.f_82481_).m_82541_();
                  // Fingers point mostly upward, leaning 0.35 toward the outward direction.
                  h.fingers = new Vec3(out.f_82479_ * 0.35, 0.94, out.f_82481_ * 0.35);
                  h.palm = out;
            }
            // A swat takes the whole tick, before the cooldown countdown and before any aim.
            if (Reflexes.swat(bearer, h)) {
                  return;
            }
            if (h.life > 0) {
                  h.life--;
                  return;
            }

            LivingEntity hostile = prey(bearer, h);
            if (hostile == null) {
                  return;
            }
            // Don't strike while a sibling guard is still winding up.
            for (Hands.Hand o : hands) {
                  // A sibling's progress is 1 - strike / strikeFor, and the guard waits while that
                  // is below 0.5. With strikeFor 12 and strike 8, progress is 0.33, so it waits.
                  // The max(1, …) keeps a zero strikeFor from dividing by zero.
                  if (o != h && o.strike > 0 && 1F - o.strike / (float) Math.max(1, o.strikeFor) < STAGGER_AFTER) {
                        return;
                  }
            }
            // Aims at 60% of the target's height.
            Blows.aimBlow(bearer, h, hostile.m_20182_().m_82520_(0, hostile.m_20206_() * 0.6, 0), 12, SWING);
            // Remember the target so the landed blow can find it.
            h.markId = hostile.m_19879_();
            h.life = COOLDOWN;
      }

      /** Lands the blow on the marked entity: projectiles are sent back or removed. */
      private static void blow(ServerPlayer bearer, Hands.Hand h) {
            // The mark can also belong to a projectile, in which case the landed blow handles it
            // here and returns.
            if (bearer.m_9236_().m_6815_(h.markId) instanceof Projectile shot) {
                  if (shot instanceof AbstractArrow arrow) {
                        arrow.m_36762_(false);
                  }
                  // A projectile that can't be sent back is removed instead.
                  if (!BladeCut.sendBack(shot, bearer)) {
                        shot.m_146870_();
                  }
                  return;
            }
            if (!(bearer.m_9236_().m_6815_(h.markId) instanceof LivingEntity hostile)) {
                  return;
            }
            // Stage 0 caps the damage, knocks back harder and slows.
            boolean zoning = Moveset.stageOf(bearer) == 0;
            float hit = Hands.damage(bearer, HandModes.guardHit());
            // At stage 0 the damage is capped at 2, so a hit of 5 lands as 2. Other stages deal
            // the full hit.
            hostile.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer), zoning ? Math.min(2F, hit) : hit);
            hostile.m_147240_(zoning ? 0.9F : 0.3F, bearer.m_20185_() - hostile.m_20185_(), bearer.m_20189_() - hostile.m_20189_());
            if (zoning) {
                  hostile.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
            }
      }

      /** Nearest hostile in reach that the bearer can see and no other hand has claimed. */
      private static LivingEntity prey(ServerPlayer bearer, Hands.Hand free) {
            LivingEntity best = null;
            // The best distance starts at 36 (6 squared). Entities in the corners of the search
            // box, 6 or more away, are never chosen.
            double bestDist = RANGE * RANGE;
            for (LivingEntity e : bearer.m_9236_().m_45976_(LivingEntity.class,
                  bearer.m_20191_().m_82400_(RANGE))) {
                  // Counts as hostile when it is an Enemy or HandModes.foe says so. The bearer is
                  // always skipped.
                  if (e == bearer || !(e instanceof Enemy || HandModes.foe(bearer, e))) {
                        continue;
                  }
                  double d = e.m_20280_(bearer);
                  // Checked in order: nearer than the best so far, not busy for another hand,
                  // visible at half its height, and not doomed. Skipping busy targets spreads the
                  // guards over different foes.
                  if (d < bestDist && !Hands.busy(bearer, free, e.m_19879_())
                        && Hands.canSee(bearer, e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0))
                        && !Hands.doomed(bearer, e)) {
                        bestDist = d;
                        best = e;
                  }
            }
            return best;
      }
}
