/*
 * Runs the taunt. taunt claims up to six free hands, puts them in state 14 with a limited life,
 * sets the taunt pose and sound, and stores the tick after which another taunt is allowed.
 * tickTaunt then runs once per hand each tick. It counts the life down, releases the hand when
 * life ends or the player has no hands, and otherwise places the hand on a fan behind the player.
 * Its place on the fan comes from its slot rank among state-14 hands on its own side. The pose is
 * cleared once no state-14 hands remain.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.SlothSounds;
import com.alvevo.sloth.entity.UnseenHandEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Насмешка Romanée-Conti: руки выходят веером за спиной игрока и держатся там
 * заданное время.
 */
public final class Taunt {

    private Taunt() {}

    /** Сколько рук выходят разом. */
    public static final int TAUNT_HANDS = 6;
    /** Длительность насмешки, тики. */
    public static final int TAUNT_TICKS = 163;
    /** Расстояние веера от игрока и базовая высота рук. */
    public static final double TAUNT_RING  = 1.9;
    public static final double TAUNT_HIGH  = 1.5;
    /** Размах веера, градусы. */
    public static final double TAUNT_ARC   = 150.0;
    public static int tauntCooldown() { return SlothConfig.cooldown(SlothConfig.TAUNT_COOLDOWN); }

    /**
     * Запускает насмешку; повторное нажатие во время неё убирает руки.
     */
    public static boolean taunt(ServerPlayer player) {
        if (!SlothConfig.MOVE_TAUNT.get()) return false;
        long now = player.m_9236_().m_46467_();
        if (!Hands.withState(player, Hands.TAUNT).isEmpty()) {
            // Any hands already in state 14 are all released and the pose cleared, and TAUNT_READY
            // is left unchanged.
            for (Hands.Hand h : Hands.withState(player, Hands.TAUNT)) Hands.release(h);
            SlothNetwork.sendPose(player, "");
            return true;
        }
        Long ready = Hands.TAUNT_READY.get(player.m_20148_());
        // TAUNT_READY holds an absolute tick; before it arrives the call returns false.
        if (ready != null && now < ready) return false;

        int taken = 0;
        for (int i = 0; i < TAUNT_HANDS; i++) {
            Hands.Hand h = Hands.free(player, 1);
            // Claiming stops at the first hand that Hands.free cannot supply, so fewer than six
            // may come out.
            if (h == null) break;
            h.state = Hands.TAUNT;
            h.size = 1.1F;
            h.life = TAUNT_TICKS;
            h.markId = i;
            // Each hand starts from its shoulder position and moves to its fan place in tickTaunt.
            HandMotion.put(h, UnseenHandEntity.shoulderOf(player, h.slot));
            taken++;
        }
        // If no hand was free, no cooldown is set and no pose or sound plays.
        if (taken == 0) return false;
        // At tick 1000 with a 200-tick cooldown, the next taunt is allowed at 1000 + 163 + 200 =
        // 1363.
        Hands.TAUNT_READY.put(player.m_20148_(), now + TAUNT_TICKS + tauntCooldown());
        SlothNetwork.sendPose(player, "petelgeuse_romanee_conti_desu");
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SlothSounds.ROMANEE_CONTI.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Тик руки насмешки: держит её на своём месте в веере, по истечении времени отпускает.
     */
    public static void tickTaunt(ServerPlayer player, Hands.Hand hand) {
        hand.life--;
        if (hand.life <= 0 || !SlothAuthority.hasHands(player)) {
            Hands.release(hand);
            if (Hands.withState(player, Hands.TAUNT).isEmpty())
                SlothNetwork.sendPose(player, "");
            return;
        }
        // Место в веере считается по слотам рук той же стороны.
        List<Hands.Hand> taunting = Hands.withState(player, Hands.TAUNT);
        int rank = 0;
        int n = 0;
        for (Hands.Hand h : taunting) {
            if (Hands.sideOf(h) != Hands.sideOf(hand)) continue;
            n++;
            if (h.slot < hand.slot) rank++;
        }
        // With sideOf 1 and three hands on that side, ranks 0 to 2 give -1/6, -1/3 and -1/2. A
        // lone taunt hand in total sits at 0, straight behind.
        double f = taunting.size() == 1 ? 0.0 : -Hands.sideOf(hand) * 0.5 * (rank + 1) / n;
        // mirrored is set for hands with a negative offset.
        hand.mirrored = f < 0;
        // 180° — прямо за спиной игрока.
        double ang = Math.toRadians(180 + f * TAUNT_ARC);
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // When the player looks straight up or down, (0,0,1) stands in for the look direction.
        look = look.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // out is the horizontal look turned by ang; at 180° it is -look, directly behind the
        // player.
        Vec3 out = look.m_82490_(Math.cos(ang)).m_82549_(right.m_82490_(Math.sin(ang)));
        // К краям веера руки поднимаются выше.
        double high = TAUNT_HIGH + Math.abs(f) * 1.2;
        HandPool.of(player).place(hand, player.m_20182_().m_82549_(out.m_82490_(TAUNT_RING)).m_82520_(0.0, high, 0.0), HandMotion.Profile.FOLLOW, 0.4);
        // Yaw is taken from -out, the direction from the hand back toward the player.
        hand.yaw = (float) Math.toDegrees(Math.atan2(-out.f_82479_, -out.f_82481_));
        hand.facing = true;
    }
}
