/*
 * Turns a held button into a spear throw: held records the charge, release takes one hand and
 * fixes the flight line, and tick moves the hand SPEED blocks along it, hitting what it crosses
 * through the through method, then returns it to the shoulder. Before release only the slowing
 * effect runs; after it, back stays -1 during flight and counts up from 0 on the way home. The
 * through set keeps entity ids for the whole throw, so nothing is hit twice. done() holds once the
 * hand is lost, never granted, or has spent BACK ticks returning.
 */
package com.alvevo.sloth.hands.jobs;

import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.Charged;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Strike;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sloth Pierce: a charged hand thrown as a spear from the shoulder along the look. The charge sets
 * the reach (24 blocks up to 48 at full) and the damage; every living thing the line crosses is hit
 * once, a block stops the spear with a boom, and then the hand flies back to the shoulder.
 */
public final class PierceJob extends HandJob implements Charged {

    /** Held ticks for a full charge. */
    private static final int FULL_AFTER = 40;

    private static final int BACK = 8;
    /**
     * At SPEED 3.2 a zero-charge throw (reach 24) ends on its 8th flight tick at 25.6 blocks, and
     * a full one (48) on its 15th at 48.0; the final position is not clamped to reach. RETURN is
     * the most the hand moves per return tick, and WIDTH widens the swept box.
     */
    private static final double SPEED = 3.2, RETURN = 2.8, REACH = 24, REACH_MORE = 24, WIDTH = 0.7;

    private int held;
    private boolean thrown;
    private double charge;          // 0..1
    private double reach;           // blocks the flight runs, charge already applied
    /**
     * Distance flown along way; the hand position is recomputed from it each tick rather than
     * built up from hand.pos.
     */
    private double gone;
    private Hands.Hand hand;
    /**
     * Fixed at release as the shoulder start and the look direction, so turning afterwards does
     * not steer the spear.
     */
    private Vec3 from, way;
    /**
     * -1 during flight; from 0 it counts return ticks.
     */
    private int back = -1;
    private final Set<Integer> through = new HashSet<>();

    @Override public Priority priority() { return Priority.ATTACK; }

    @Override public int minimum() { return 0; }

    @Override public boolean done() { return thrown && (hand == null || back >= BACK); }

    @Override public boolean charging() { return !thrown; }

    @Override
    public void start(HandPool pool, ServerPlayer player, long gameTime) {
        SlothNetwork.sendPose(player, "sloth_pierce_charge");
    }

    @Override public void held(ServerPlayer player, int ticks) {
        held = ticks;
        // E.g. 20 held ticks give charge 0.5, which count() shows as 5 of cap 10; longer holds
        // stay at 1.0.
        charge = Math.min(1.0, ticks / (double) FULL_AFTER);
    }

    @Override public int count() { return thrown ? 1 : (int) Math.round(charge * 10); }

    @Override public int cap() { return 10; }

    @Override
    public int release(ServerPlayer player) {
        // thrown is set before anything can fail, so a second release does nothing and a release
        // with no free hand leaves hand null, making done() true at once.
        if (thrown) return 0;
        thrown = true;
        HandPool pool = HandPool.of(player);
        hand = pool.take(player, this, 1);
        SlothNetwork.sendPose(player, "sloth_pierce");
        if (hand == null) return 0;
        hand.state = Hands.BARRAGE;
        hand.pose = 4;
        hand.size = 1.15f;
        hand.mirrored = false;
        from = UnseenHandEntity.shoulderOf(player, hand.slot);
        way = player.m_20154_();
        // Charge is read once here: at 0.5 the reach is 36 blocks and the authority spend below is
        // 0.8.
        reach = REACH + REACH_MORE * charge;
        // Puts the hand at the shoulder before the first flight tick, which starts its block ray
        // from hand.pos.
        HandMotion.put(hand, from);

        // The authority cost grows with the charge.
        SlothAuthority.spentWhole(player, Faces.Strike.PIERCE, 0.6 + 0.4 * charge);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12517_, SoundSource.PLAYERS,
                1.2f, 0.6f);
        SlothNetwork.sendFx(player, SlothNetwork.FX_PIERCE, player.m_146892_(),
                (float) way.f_82479_, (float) way.f_82480_, (float) way.f_82481_, (float) reach);
        return 0;
    }

    @Override
    public void onHandLost(HandPool pool, ServerPlayer player, Hands.Hand lost) {
        if (lost == hand) hand = null;
    }

    @Override
    public void tick(HandPool pool, ServerPlayer player, long gameTime) {
        if (!thrown) {
            // Still charging: keep the caster slowed.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 3, 1, false, false, false));
            return;
        }
        // No hand means nothing to fly, and done() already reports true.
        if (hand == null) return;
        if (back >= 0) {                // returning to the shoulder
            back++;
            Vec3 home = UnseenHandEntity.shoulderOf(player, hand.slot);
            Vec3 to = home.m_82546_(hand.pos);
            // The hand closes on the shoulder at most RETURN per tick and snaps onto it once
            // within RETURN; the shoulder is re-read each tick so it follows a moving player.
            pool.place(hand, to.m_82553_() <= RETURN ? home
                    : hand.pos.m_82549_(to.m_82541_().m_82490_(RETURN)), HandMotion.Profile.PLANT, 0);
            // The hand goes back to the pool on the eighth return tick whether or not it reached
            // the shoulder, and done() turns true at the same count.
            if (back >= BACK) pool.give(this, hand);
            return;
        }
        Vec3 was = hand.pos;
        gone += SPEED;
        Vec3 now = from.m_82549_(way.m_82490_(gone));
        // The block ray covers only this tick's step, from the hand's last position to the new
        // one.
        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(was, now,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        boolean end = gone >= reach;
        // A block stops the spear at the hit point and ends the flight before reach is used up.
        if (wall.m_6662_() == HitResult.Type.BLOCK) {
            now = wall.m_82450_();
            end = true;
            Strike.boom(player, now, 0.7f, 1.3f);
            SlothNetwork.sendFx(player, SlothNetwork.FX_SLAM, now, 0.9f);
        }
        pool.place(hand, now, HandMotion.Profile.PLANT, 0);
        // Entity hits use the same clipped step, so nothing behind a wall is struck.
        through(player, was, now);
        if (end) back = 0;
    }

    /** Hits each living thing the spear's path crossed this tick, once per throw. */
    private void through(ServerPlayer player, Vec3 from, Vec3 to) {
        // 1.5x to 4x a barrage hit, by charge.
        float blow = Hands.damage(player, Strike.barrageHit() * (float) (1.5 + 2.5 * charge));
        // Damage is worked out once per tick from the charge, 2.75 barrage hits at half charge
        // before Hands.damage; candidates come from the step's box widened by WIDTH, and the next
        // test keeps those whose body, grown by 0.35, the step enters or ends in.
        for (LivingEntity hit : player.m_9236_().m_45976_(LivingEntity.class,
                new AABB(from, to).m_82400_(WIDTH))) {
            // An id already recorded this throw is skipped, which limits each creature to
            // one hit.
            if (hit == player || through.contains(hit.m_19879_())) continue;
            if (!hit.m_20191_().m_82400_(0.35).m_82371_(from, to).isPresent()
                    && !hit.m_20191_().m_82400_(0.35).m_82390_(to)) continue;
            through.add(hit.m_19879_());
            hit.f_19802_ = 0;
            hit.m_6469_(SlothDamage.by(player.m_9236_(), player), blow);
            // Adds 0.4 of the throw direction to the target's current velocity rather than
            // replacing it.
            hit.m_20256_(hit.m_20184_().m_82549_(way.m_82490_(0.4)));
            hit.f_19864_ = true;
            hit.m_9236_().m_5594_(null, hit.m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS,
                    1.0f, 0.5f);
            // On a kill, send the effect at the victim's chest.
            Vec3 chest = hit.m_20182_().m_82520_(0, hit.m_20206_() * 0.62, 0);
            // Checked right after the damage, so only a hit that kills sends this effect.
            if (!hit.m_6084_() || hit.m_21223_() <= 0f)
                SlothNetwork.sendFx(player, SlothNetwork.FX_PIERCED, chest,
                        hit.m_19879_(), (float) way.f_82479_, (float) way.f_82480_, (float) way.f_82481_);
        }
    }
}
