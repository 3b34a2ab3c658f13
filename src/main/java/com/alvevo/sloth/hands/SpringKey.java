/*
 * Runs the spring key for each player. A press is stored in SPRING_PRESSES. Each held tick charges
 * a SpringJob. The release either launches the charged job or makes a plain jump, and each spend
 * is reported to SlothAuthority. Holding and releasing do nothing while a PalmJob is in the
 * player's HandPool. springJump plants a SpringJob, sets the player's motion itself and sends that
 * motion to the client in the same call.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Hands;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.hands.jobs.PalmJob;
import com.alvevo.sloth.hands.jobs.SpringJob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Клавиша прыжка-прута: удержание заряжает {@link SpringJob}, отпускание разряжает
 * заряд или, без заряда, делает обычный прыжок.
 */
public final class SpringKey {

    /** Вертикальный и горизонтальный толчок прыжка. */
    public static final double SPRING_UP = 1.2;
    public static final double SPRING_FORWARD = 0.45;

    /** Кто и когда держит клавишу прыжка. */
    public static final Map<UUID, Hands.Press> SPRING_PRESSES = new HashMap<>();

    public static void catchFall(ServerPlayer player) {
        // Plants a SpringJob with argument 12 at the current tick, while a plain jump plants one
        // with 8.
        SpringJob.planted(player, 12, player.m_9236_().m_46467_());
    }

    /** Нажатие: стартует удержание. */
    public static void springDown(ServerPlayer player) {
        HandKeys.keyDown(SPRING_PRESSES, player.m_20148_(), player.m_9236_().m_46467_());
    }

    /** Удержание: заряжает прыжок, пока руки не заняты {@link PalmJob}. */
    public static void springHeld(ServerPlayer player) {
        // A held event with no recorded press is ignored, so charging can only follow a
        // springDown.
        if (!SPRING_PRESSES.containsKey(player.m_20148_()) || onPalm(player)) return;
        long now = player.m_9236_().m_46467_();
        // Charge only advances on ticks where HandKeys.keyHeld returns true.
        if (HandKeys.keyHeld(SPRING_PRESSES, player.m_20148_(), now)) {
            SpringJob.charge(player, now);
        }
    }

    /** Отпускание: разряжает заряженный прыжок, иначе — обычный прыжок, если нажатие не ручное. */
    public static void settleSpring(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        Hands.Press press = HandKeys.keyUp(SPRING_PRESSES, player.m_20148_(), now);
        // A null press means no press was recorded, so the release does nothing.
        if (press == null || onPalm(player)) return;
        SpringJob held = SpringJob.charging(player);
        if (held != null) {
            float charge = held.launch(player);
            // Cost grows with charge, and the cast applies to 140 * charge only: charge 0.5 gives
            // 60 + 70 = 130, charge 0.33 gives 60 + 46 = 106.
            SlothAuthority.springSpent(player, 60 + (int) (140 * charge));
        } else if (!press.manual) {
            springJump(player, now);
            SlothAuthority.springSpent(player, 40);
        }
    }

    private static boolean onPalm(ServerPlayer player) {
        return HandPool.of(player).find(PalmJob.class) != null;
    }

    /** Обычный прыжок: толчок вверх и вперёд по взгляду. */
    public static void springJump(ServerPlayer player, long now) {
        // Прыжку нужны минимум две свободные руки.
        if (Hands.available(player) < 2) {
            Hands.say(player, "reauthsloth.hand.none_left");
            return;
        }
        SpringJob.planted(player, 8, now);
        // The vertical part of the look vector is dropped, so the push is only horizontal.
        Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Looking almost straight up or down leaves a near-zero vector; normalizing it is skipped
        // and Vec3.f_82478_ is used instead. Otherwise the vector is rescaled to length
        // SPRING_FORWARD.
        forward = forward.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : forward.m_82541_().m_82490_(SPRING_FORWARD);
        player.m_20334_(forward.f_82479_, SPRING_UP, forward.f_82481_);
        player.f_19864_ = true;
        // The new motion is sent to the player with a motion packet.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        boomSoft(player);
    }

    /** Мягкий хлопок прыжка. */
    public static void boomSoft(ServerPlayer player) {
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12387_, SoundSource.PLAYERS, 0.7F, 0.7F);
    }

    /** Снимает урон от падения на {@code ticks} тиков. */
    public static void safeLanding(ServerPlayer player, int ticks) {
        // Stores an absolute expiry tick: at tick 1000 with ticks 20 the entry is 1020. put
        // replaces any earlier entry, even one that ends later.
        Hands.NO_FALL.put(player.m_20148_(), player.m_9236_().m_46467_() + ticks);
    }

    private SpringKey() {}
}
