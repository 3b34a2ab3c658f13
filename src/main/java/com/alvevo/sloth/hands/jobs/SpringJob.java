/*
 * Runs the bearer's spring hands as one body job in three phases. Static entry points (planted,
 * charge, cancel, stopOnBody) create, find or stop the job through the bearer's HandPool. start
 * claims the hands and fixes each one to an anchor, and tick pins them back to that anchor every
 * tick. launch moves a charging job into flight and resets its age, so flight timing counts from
 * the launch. end resets the client move state and, after a flight, calls for a safe landing.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Formations;
import com.alvevo.sloth.hands.HandFrames;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.SpringKey;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spring hands at the bearer's feet, in three phases.
 *
 * PLANTED: both hands rest flat under the bearer until the given life runs out.
 *
 * CHARGING: both hands grip the ground behind the bearer while the charge builds from 0 to 1;
 * sneaking cancels it, {@link #launch} commits it.
 *
 * FLYING: shortly after the launch the hands go back to the pool; the fall distance is capped,
 * and a landing with enough charge shoves the entities around the bearer.
 */
public final class SpringJob extends HandJob {

      /**
       * With 40 charge ticks, charge is age / 40, so 10 ticks give 0.25 and 40 or more give 1.
       * Flights hand their hands back at age 8 and end at age 200 at the latest.
       */
      private static final int CHARGE_TICKS = 40, AFTER_LAUNCH = 8, LONGEST_FLIGHT = 200;
      /**
       * SHOVES_FROM 0.7 means a landing shoves only if the launch came at charge tick 28 or later,
       * since 28 / 40 = 0.7.
       */
      private static final float SIZE = 1.2F, SHOVES_FROM = 0.7F;

      private enum Phase {PLANTED, CHARGING, FLYING}

      private Phase phase;
      /**
       * age counts ticks in the current phase and is reset by launch. life is read only by the
       * PLANTED phase.
       */
      private int age, life;
      /**
       * Charge is frozen at launch. FLYING never updates it, so the landing check and the launch
       * effects use the same value.
       */
      private float charge;
      private boolean finished;

      private SpringJob(Phase phase, int life) {
            this.phase = phase;
            this.life = life;
      }

      /** Plants the springs under the bearer for {@code life} ticks. */
      public static boolean planted(ServerPlayer bearer, int life, long now) {
            HandPool pool = HandPool.of(bearer);
            SpringJob job = new SpringJob(Phase.PLANTED, life);
            pool.start(bearer, job, now);
            // Succeeds with one spring as well as two; the hands list is filled by start during
            // pool.start.
            return !job.hands.isEmpty();
      }

      /**
       * Starts the charge, unless a spring job is already running. Needs both springs; with
       * fewer the job is cancelled again.
       */
      public static boolean charge(ServerPlayer bearer, long now) {
            final HandPool pool = HandPool.of(bearer);
            // Any running SpringJob blocks a new charge, including a planted one.
            if (pool.find(SpringJob.class) != null) {
                  return false;
            }
            SpringJob job = new SpringJob(Phase.CHARGING, 0);
            pool.start(bearer, job, now);
            if (job.hands.size() < 2) {
                  // Both springs or nothing.
                  pool.stop(bearer, job, EndReason.CANCELLED);
                  return false;
            }
            return true;
      }

      /**
       * Returns the first spring job in the CHARGING phase, or null. launch should be called on
       * the job found here.
       */
      public static SpringJob charging(ServerPlayer bearer) {
            for (HandJob j : HandPool.of(bearer).jobs()) {
                  if (j instanceof SpringJob s && s.phase == Phase.CHARGING) {
                        return s;
                  }
            }
            return null;
      }

      /** Stops every charging or flying spring job; planted ones stay. */
      public static void stopOnBody(ServerPlayer bearer) {
            final HandPool pool = HandPool.of(bearer);
            // Walks a copy, because stopping a job can change the pool's job list during the loop.
            for (HandJob j : new ArrayList<>(pool.jobs())) {
                  if (j instanceof SpringJob s && s.phase != Phase.PLANTED) {
                        pool.stop(bearer, j, EndReason.CANCELLED);
                  }
            }
      }

      /** Cancels a running charge, if there is one. */
      public static boolean cancel(ServerPlayer bearer) {
            SpringJob s = charging(bearer);
            if (s == null) {
                  return false;
            }
            HandPool.of(bearer).stop(bearer, s, EndReason.CANCELLED);
            return true;
      }

      @Override
      public Priority priority() {
            return Priority.BODY;
      }

      @Override
      public int minimum() {
            return 0;
      }

      @Override
      public boolean done() {
            return finished;
      }

      @Override
      public void start(HandPool pool, ServerPlayer bearer, long now) {
            // Side 1 is placed first, then side -1. A side whose shelf is null, or for which the
            // pool gives no hand, is skipped, so the job can end up with zero, one or two hands.
            for (int side : new int[]{1, -1}) {
                  Vec3 shelf = phase == Phase.CHARGING ? gripBehind(bearer, side) : flatUnder(bearer, side);
                  if (shelf == null) {
                        continue;
                  }
                  Hands.Hand hand = pool.take(bearer, this, side);
                  if (hand == null) {
                        continue;
                  }
                  hand.state = Hands.SPRING;
                  hand.pose = 5;
                  hand.size = SIZE;
                  // Turns the hand 180 degrees from the bearer's yaw.
                  hand.yaw = 180F - bearer.m_146908_();
                  hand.facing = true;
                  hand.mirrored = side < 0;
                  hand.anchor = shelf;
                  HandMotion.put(hand, shelf);
                  // The anchor set here is what tick pins the hand to on every later tick.
                  hand.fixedPlace = true;
            }
      }

      private static Vec3 flatUnder(ServerPlayer bearer, int side) {
            Vec3 f = bearer.m_20154_().m_82542_(1, 0, 1);
            // When the bearer looks almost straight up or down, the flattened look has near-zero
            // length, so a fixed +Z heading is used instead of normalizing it.
            f = f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
            // (-z, 0, x) is the horizontal perpendicular to the heading. Facing (0, 0, 1) with
            // side 1 gives an offset of (-0.45, 0, 0), and side -1 gives (0.45, 0, 0).
            Vec3 offset = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(side * 0.45);
            return bearer.m_20182_().m_82549_(offset).m_82520_(0, -0.1, 0);
      }

      /** The ground under the spring's body spot, or null when there is none within reach. */
      private static Vec3 gripBehind(ServerPlayer bearer, int side) {
            Vec3 behind = HandFrames.body(bearer, Formations.pair(), side);
            // Casts 3.5 blocks straight down against block colliders and any fluid, so a fluid
            // surface also counts as ground.
            BlockHitResult hit = bearer.m_9236_().m_45547_(new ClipContext(behind,
                  behind.m_82520_(0, -3.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, bearer));
            return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82520_(0, 0.1, 0) : null;
      }

      @Override
      public void tick(HandPool pool, ServerPlayer bearer, long now) {
            // Age is bumped before the phase check, so the first tick sees age 1. A planted life
            // of 0 or 1 therefore finishes on that first tick.
            age++;
            switch (phase) {
                  case PLANTED -> {
                        if (age >= life) {
                              finished = true;
                        }
                  }
                  case CHARGING -> {
                        if (bearer.m_6144_()) {
                              // Sneaking drops the charge.
                              pool.stop(bearer, this, EndReason.CANCELLED);
                              // Returns before the pin loop, because the hands have already been
                              // released by stop.
                              return;
                        }
                        charge = Math.min(1F, age / (float) CHARGE_TICKS);
                        SlothNetwork.sendMove(bearer, 3, charge);
                  }
                  case FLYING -> {
                        if (age == AFTER_LAUNCH) {
                              // Iterates over a copy, since giving a hand back removes it from
                              // hands. From this tick on the pin loop below has nothing to pin.
                              for (Hands.Hand hand : new ArrayList<>(hands)) {
                                    pool.give(this, hand); // the launch is over, the hands go back
                              }
                        }
                        // Caps fall distance at 3 on every tick of the flight, however high the
                        // bearer has risen.
                        bearer.f_19789_ = Math.min(bearer.f_19789_, 3F);
                        // Ticks 1 to 5 never count as a landing, so still touching the ground
                        // right after launch does not end the flight at once.
                        boolean grounded = age > 5 && (bearer.m_20096_() || bearer.m_20069_());
                        if (grounded && charge >= SHOVES_FROM) {
                              shove(bearer);
                        }
                        if (grounded || age >= LONGEST_FLIGHT) {
                              finished = true;
                        }
                  }
            }
            for (Hands.Hand hand : hands) {
                  pool.pin(hand, hand.anchor);
            }
      }

      /** Commits the charge and returns it. */
      public float launch(ServerPlayer bearer) {
            phase = Phase.FLYING;
            age = 0;
            // Changes only phase, age and effects. It assumes the job is charging and does not
            // check it.
            SlothNetwork.sendMove(bearer, 4, charge);
            SpringKey.boomSoft(bearer);
            // The effect strength scales with charge: 0.7 at no charge, 1.1 at 0.5 and 1.5 at full
            // charge.
            SlothNetwork.sendFx(bearer, SlothNetwork.FX_SLAM, bearer.m_20182_(), 0.7F + charge * 0.8F);
            return charge;
      }

      private static void shove(ServerPlayer bearer) {
            // Searches a box around the bearer's block position grown by 3.5 on every side. Every
            // living entity in it except the bearer gets a 0.8 push built from the horizontal
            // offset between the two.
            for (LivingEntity e : bearer.m_9236_().m_45976_(LivingEntity.class,
                  new AABB(bearer.m_20183_()).m_82400_(3.5))) {
                  if (e != bearer) {
                        e.m_147240_(0.8F, bearer.m_20185_() - e.m_20185_(), bearer.m_20189_() - e.m_20189_());
                  }
            }
      }

      @Override
      public void end(HandPool pool, ServerPlayer bearer, EndReason why) {
            // Planted springs never sent a move state, so only charging and flying jobs reset it
            // to 0.
            if (phase != Phase.PLANTED) {
                  SlothNetwork.sendMove(bearer, 0, 0F);
            }
            if (phase == Phase.FLYING) {
                  // Only a job that actually launched asks for a safe landing; a charge cancelled
                  // before launch does not.
                  SpringKey.safeLanding(bearer, 2);
            }
      }
}
