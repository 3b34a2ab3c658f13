/*
 * Runs a charged sweep attack in two stages. While the key is held, tick claims hands from the
 * pool up to a count that grows with the hold time and lines them up in a bar beside the bearer.
 * release switches the job to swinging and resets its age. The bar then turns through 160 degrees
 * across the front, while afterMove hits each entity once and breaks plants near every hand. Over
 * the next ticks the hands travel to the far side, are given back, and done turns true.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.authcore.world.TempBlocks;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hold the key and hands gather in a row beside the bearer, more the longer it is held; release
 * to swing the row across the front, hitting and flinging whatever it crosses and breaking
 * plants, then bring the hands back and give them to the pool.
 */
public final class SweepJob extends HandJob implements Charged {

      /**
       * GROW is both the number of hands the gather starts with and the lower bound for cap.
       */
      private static final int GROW = 2;          // hands at the start of the gather
      /**
       * The timeline after release runs as follows: ages 1 to 8 sweep out, ages 9 to 13 return,
       * age 14 gives the hands back, and done is true from age 15.
       */
      private static final int SWING = 8;         // out-sweep ticks
      private static final int BACK = 6;          // ticks returning
      private static final double NEAR = 1.6;
      /**
       * Hand i sits NEAR + i * STEP from the bearer. For example, the fourth hand (i = 3) sits at
       * 1.6 + 1.65 = 3.25.
       */
      private static final double STEP = 0.55;    // spacing along the row
      private static final double ARC = 160;

      private int cap;            // max hands the sweep may claim
      /**
       * held is the hold time last reported through held(). age counts ticks from job start until
       * release resets it to 0.
       */
      private int held, age;
      private boolean swinging;   // false while gathering on the key
      /**
       * Entity ids already hit. Because add fails for a repeat, each entity takes at most one hit
       * per sweep.
       */
      private final Set<Integer> struck = new HashSet<>();

      public SweepJob(int cap) {
            this.cap = Math.max(GROW, cap);
      }

      @Override
      public Priority priority() {
            return Priority.ATTACK;
      }

      @Override
      public int minimum() {
            return 0;
      }

      @Override
      public boolean done() {
            return swinging && age > SWING + BACK;
      }

      @Override
      public boolean charging() {
            return !swinging;
      }

      @Override
      public void held(ServerPlayer bearer, int ticks) {
            this.held = ticks;
      }

      @Override
      public int count() {
            return hands.size();
      }

      @Override
      public int cap() {
            return cap;
      }

      @Override
      public void cap(int c) {
            cap = Math.max(GROW, c);
      }

      /** Key up: starts the swing and returns the number of hands in it. */
      @Override
      public int release(ServerPlayer bearer) {
            // Only the first release with at least one hand starts a swing. A repeat release, or
            // one with no hands, returns 0 and changes nothing.
            if (!swinging && !hands.isEmpty()) {
                  swinging = true;
                  age = 0;
                  SlothNetwork.sendPose(bearer, "sloth_sweep");
                  return hands.size();
            }
            return 0;
      }

      /** The i-th spot along a bar turned by the given angle from the look, lifted by jitterY. */
      private static Vec3 onBar(ServerPlayer bearer, int i, double angleDeg, double jitterY) {
            Vec3 look = bearer.m_20154_().m_82542_(1, 0, 1);
            look = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : look.m_82541_();
            double a = Math.toRadians(angleDeg);
            // Turns the flattened look by angle a around the vertical axis. With look (0, 0, 1), 0
            // degrees keeps (0, 0, 1) and 90 degrees gives (1, 0, 0).
            Vec3 dir = new Vec3(look.f_82479_ * Math.cos(a) + look.f_82481_ * Math.sin(a), 0,
                  -look.f_82479_ * Math.sin(a) + look.f_82481_ * Math.cos(a));
            // The bar starts 1.0 above the bearer's position, plus jitterY.
            return bearer.m_20182_().m_82520_(0, 1.0 + jitterY, 0)
                  .m_82549_(dir.m_82490_(NEAR + i * STEP));
      }

      @Override
      public void tick(HandPool pool, ServerPlayer bearer, long now) {
            age++;
            if (!swinging) {
                  // Gather on the key, growing while held, then wait for release.
                  int want = Math.min(cap, GROW + held / 2);
                  while (hands.size() < want) {
                        Hands.Hand h = pool.take(bearer, this, 1);
                        // Stops growing when the pool has no hand to give. The next tick tries
                        // again.
                        if (h == null) {
                              break;
                        }
                        h.state = Hands.BARRAGE;
                        h.pose = 8;
                        h.size = 0.9F;
                  }
                  for (int i = 0; i < hands.size(); i++) {
                        Hands.Hand h = hands.get(i);
                        h.mirrored = false;
                        // Holds the bar at 95 degrees and bobs each hand by up to ±0.05, with the
                        // phase shifted per index so the hands don't move in step.
                        pool.place(h, onBar(bearer, i, 95, Math.sin(now * 0.9 + i) * 0.05),
                              HandMotion.Profile.FOLLOW, 0.30);
                  }
                  return;
            }

            // Swinging: sweep across, then return and give the hands back.
            if (age <= SWING) {
                  double u = age / (double) SWING;
                  // Cubic ease in and out. At age 2, u = 0.25 gives ease 0.0625 and an angle of
                  // 70. Age 4 gives ease 0.5 and angle 0, and age 8 reaches -80.
                  double ease = u < 0.5 ? 4 * u * u * u : 1 - Math.pow(-2 * u + 2, 3) / 2;
                  double angle = 80 - ease * ARC; // 80 → -80
                  for (int i = 0; i < hands.size(); i++) {
                        Hands.Hand h = hands.get(i);
                        h.pose = 4;
                        pool.place(h, onBar(bearer, i, angle, -0.2), HandMotion.Profile.PLANT, 0);
                  }
                  if (age == 2) {
                        // Sent once, at age 2. It carries the look's yaw, the bar's reach (NEAR +
                        // count * STEP) and the 160-degree arc.
                        SlothNetwork.sendFx(bearer, SlothNetwork.FX_SWEEP,
                              bearer.m_20182_().m_82520_(0, 1, 0),
                              (float) Math.toDegrees(Math.atan2(-bearer.m_20154_().f_82479_, bearer.m_20154_().f_82481_)),
                              (float) (NEAR + hands.size() * STEP), (float) ARC);
                  }
            } else {
                  for (Hands.Hand h : new ArrayList<>(hands)) {
                        // Within one tick the age is fixed, so either every hand is given back or
                        // every hand is placed. This keeps indexOf on the live list matching the
                        // copy's order.
                        if (age >= SWING + BACK) {
                              pool.give(this, h);
                        } else {
                              pool.place(h, onBar(bearer, hands.indexOf(h), -90, 0),
                                    HandMotion.Profile.TRAVEL, 0.5);
                        }
                  }
            }
      }

      /** Hits and flings whatever the row crosses as it sweeps out, and breaks plants around it. */
      @Override
      public void afterMove(HandPool pool, ServerPlayer bearer, long now) {
            if (!swinging || age > SWING) {
                  return;
            }
            // Damage grows with the bar: barrageHit * 0.4 * (1 + n / 12). With 6 hands that is 0.4
            // * 1.5 = 0.6 of barrageHit.
            final float hit = Hands.damage(bearer, Strike.barrageHit() * 0.4F * (1F + hands.size() / 12F));
            final Vec3 flat = bearer.m_20154_().m_82542_(1, 0, 1);
            final Vec3 look = flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
            final Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
            for (Hands.Hand h : hands) {
                  for (LivingEntity e : bearer.m_9236_().m_45976_(LivingEntity.class,
                        new AABB(h.pos, h.pos).m_82377_(1.0, 1.4, 1.0))) {
                        if (e == bearer || !struck.add(e.m_19879_())) {
                              continue;
                        }
                        e.f_19802_ = 0;
                        e.m_6469_(SlothDamage.by(bearer.m_9236_(), bearer), hit);
                        Vec3 away = e.m_20182_().m_82546_(bearer.m_20182_()).m_82542_(1, 0, 1);
                        // Falls back to the look when the entity stands at almost the bearer's
                        // horizontal position, so the push never comes from a zero vector.
                        away = away.m_82556_() < 1.0E-4 ? look : away.m_82541_();
                        // Adds a sideways shove of 1.3 along the sweep, 0.6 away from the bearer
                        // and 0.45 upward to the entity's current motion.
                        e.m_20256_(e.m_20184_().m_82549_(side.m_82490_(1.3)).m_82549_(away.m_82490_(0.6)).m_82520_(0, 0.45, 0));
                        e.f_19864_ = true;
                        Strike.boom(bearer, e.m_20182_(), 0.5F, 1.2F);
                  }
                  // Break the plants in the block cube around the hand.
                  if (bearer.m_9236_() instanceof ServerLevel sl) {
                        BlockPos at = BlockPos.m_274446_(h.pos);
                        // Checks the 3 × 3 × 3 block cube centred on the block that holds the
                        // hand.
                        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-1, -1, -1), at.m_7918_(1, 1, 1))) {
                              BlockState s = sl.m_8055_(p);
                              if (plant(s)) {
                                    TempBlocks.breakBlock(sl, p.m_7949_(), true);
                              }
                        }
                  }
            }
      }

      private static boolean plant(BlockState s) {
            // A block counts as a plant if it has any one of these five tags.
            return s.m_204336_(BlockTags.f_278394_) || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13104_)
                  || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13073_);
      }
}
