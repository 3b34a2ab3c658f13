/*
 * Turns strike-key presses into hand jobs in the player's HandPool. A press picks the move of the
 * worn face for the current stage and starts the matching job. Held ticks feed the press length to
 * whichever BarrageJob or Charged job is charging, and the release calls SlothAuthority.strike.
 * SECOND records which of the two keys started the job, so that only that key's release strikes.
 * In mass mode every press goes to a single BarrageJob. showBarrage draws the charge bar from the
 * same charging jobs.
 */
package com.alvevo.sloth.hands;

import com.alvevo.sloth.Devotion;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.jobs.BarrageJob;
import com.alvevo.sloth.hands.jobs.ColossusJob;
import com.alvevo.sloth.hands.jobs.DeliriumJob;
import com.alvevo.sloth.hands.jobs.LegionJob;
import com.alvevo.sloth.hands.jobs.LoveActJob;
import com.alvevo.sloth.hands.jobs.PierceJob;
import com.alvevo.sloth.hands.jobs.SlamJob;
import com.alvevo.sloth.hands.jobs.SweepJob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Удары руками: нажатие клавиши удара запускает работу текущего лица, удержание
 * её заряжает, отпускание наносит удар.
 */
public final class Strike {

    /**
     * First strike key; the second key calls the two-argument form with true.
     */
    public static void barrageDown(ServerPlayer player) {
        barrageDown(player, false);
    }

    /** Какой из двух знаков удара запустил текущую работу. */
    private static final Map<UUID, Boolean> SECOND = new HashMap<>();

    public static boolean second(ServerPlayer player) {
        // A player who never started a job counts as using the first key.
        return SECOND.getOrDefault(player.m_20148_(), false);
    }

    public static void barrageDown(ServerPlayer player, boolean second) {
        HandPool pool = HandPool.of(player);
        long now = player.m_9236_().m_46467_();
        int stage = Moveset.stageOf(player);
        boolean mass = Legs.massed(player);
        // Пока заряжается работа другого знака, нажатие игнорируется.
        if (!mass
                && (charging(pool) != null || BarrageJob.charging(pool) != null)
                && second(player) != second) {
            return;
        }
        // The press is stored even when no job starts below, for example when the same key is
        // pressed while its own job charges, so that its release still reaches settleBarrage.
        HandKeys.keyDown(second ? Hands.BARRAGE2_PRESSES : Hands.BARRAGE_PRESSES, player.m_20148_(), now);
        if (mass) {
            // Only one mass barrage at a time, capped with strikeCap(3) whatever the stage.
            if (BarrageJob.charging(pool) == null) {
                SECOND.put(player.m_20148_(), second);
                pool.start(player, barrageFor(stage, true, false, strikeCap(3)), now);
            }
            showBarrage(player);
            return;
        }
        Faces.Strike move = Faces.worn(player, stage, second);
        int power = Faces.power(player, move, stage);
        // Нажатие во время DeliriumJob только останавливает её.
        DeliriumJob raving = pool.find(DeliriumJob.class);
        // This check comes after the press is stored, so the matching release still runs
        // settleBarrage.
        if (raving != null) {
            raving.stop(player);
            return;
        }
        // Nothing new starts while any job is charging.
        if (charging(pool) == null && BarrageJob.charging(pool) == null) {
            SECOND.put(player.m_20148_(), second);
            switch (move) {
                case BARRAGE -> pool.start(player,
                        barrageFor(stage, false, false, Math.min(power, strikeCap(stage))), now);
                case LEGION -> pool.start(player,
                        barrageFor(stage, false, true, power), now);
                case COLOSSUS -> {
                    if (pool.find(ColossusJob.class) == null) {
                        pool.start(player, new ColossusJob(power), now);
                    }
                }
                case SWEEP -> pool.start(player, new SweepJob(power), now);
                // Slam ignores face power and uses 2 + stage.
                case SLAM -> pool.start(player, new SlamJob(2 + stage), now);
                case LOVE_ACT -> pool.start(player, new LoveActJob(power), now);
                case PIERCE -> pool.start(player, new PierceJob(), now);
                case DELIRIUM -> pool.start(player, new DeliriumJob(), now);
            }
            showBarrage(player);
            return;
        }
    }

    /** Дополнительное действие: фокус легиона и остановка DeliriumJob. */
    public static void alt(ServerPlayer player) {
        HandPool pool = HandPool.of(player);
        LegionJob legion = pool.find(LegionJob.class);
        // Both actions can happen in the same call when both jobs exist.
        if (legion != null) legion.focus(player, player.m_9236_().m_46467_());
        DeliriumJob raving = pool.find(DeliriumJob.class);
        if (raving != null) raving.stop(player);
    }

    /** Меняет число рук заряжаемого удара текущего лица в пределах от least до потолка стадии. */
    public static void power(ServerPlayer player, int delta) {
        int stage = Moveset.stageOf(player);
        // The face is picked by whether the second key is held right now.
        Faces.Strike move = Faces.worn(player, stage, Hands.BARRAGE2_PRESSES.containsKey(player.m_20148_()));
        if (!move.powered() || delta == 0) return;
        // The upper bound is raised to least when the cap is below it, so the range is never
        // empty. With least 2, cap 6 and power 5, delta +3 gives min(6, 8) = 6, and delta -5 gives
        // max(2, 0) = 2.
        int hands = Math.max(move.least,
                Math.min(Math.max(move.least, Faces.cap(stage)), Faces.power(player, move, stage) + delta));
        Faces.setPower(player, move, hands);
        // Уже идущий заряд получает новый потолок сразу.
        HandPool pool = HandPool.of(player);
        Charged held = charging(pool);
        if (held != null) held.cap(hands);
        BarrageJob barrage = BarrageJob.charging(pool);
        if (barrage != null) barrage.cap(hands);
        // The wheel is sent only after the new power is stored.
        SlothNetwork.sendWheel(player);
        showBarrage(player);
    }

    /** Заряжаемая работа пула, идущая сейчас, или null. */
    public static Charged charging(HandPool pool) {
        for (HandJob h : pool.jobs()) {
            // Returns the first charging Charged job in the order pool.jobs() yields them.
            if (h instanceof Charged c && c.charging()) return c;
        }
        return null;
    }

    /** Барраж для стадии; при массовом режиме и для легиона — свои параметры. */
    public static BarrageJob barrageFor(int stage, boolean mass, boolean forLegion, int cap) {
        BarrageJob job;
        if (mass) {
            job = new BarrageJob(1.2F, barrageHit() * 0.8F, 0.8F, 0, cap);
        } else switch (stage) {
            case 1, 2, 3 -> job = new BarrageJob(0.9F, barrageHit() * 0.8F, 1.6F, 0, cap);
            default -> job = new BarrageJob(0.70F, barrageHit() * 0.5F, 0.35F, 1, cap);
        }
        // The legion variant comes from forLegion(0.7F) on the finished job.
        return forLegion ? job.forLegion(0.7F) : job;
    }

    public static void barrageHeld(ServerPlayer player) {
        barrageHeld(player, false);
    }

    /** Удержание клавиши удара ведёт заряд идущей работы. */
    public static void barrageHeld(ServerPlayer player, boolean second) {
        Map<UUID, Hands.Press> presses = second ? Hands.BARRAGE2_PRESSES : Hands.BARRAGE_PRESSES;
        if (!presses.containsKey(player.m_20148_())) return;
        HandKeys.keyHeld(presses, player.m_20148_(), player.m_9236_().m_46467_());
        Hands.Press press = presses.get(player.m_20148_());
        // Ticks is the span from downAt to lastTick, read after keyHeld has run.
        int ticks = (int) (press.lastTick - press.downAt);
        HandPool pool = HandPool.of(player);
        BarrageJob barrage = BarrageJob.charging(pool);
        // A BarrageJob and a Charged job both get the tick count when both are charging.
        if (barrage != null) barrage.held(ticks);
        Charged held = charging(pool);
        if (held != null) held.held(player, ticks);
        // The bar is redrawn every third tick (0, 3, 6, ...).
        if (ticks % 3 == 0) showBarrage(player);
    }

    /** Полоса заряда в ActionBar: счётчик / потолок, потолок ограничен свободными руками. */
    public static void showBarrage(ServerPlayer player) {
        HandPool pool = HandPool.of(player);
        BarrageJob barrage = BarrageJob.charging(pool);
        Charged held = charging(pool);
        // A charging BarrageJob takes precedence over a Charged job for both count and cap.
        int count = barrage != null ? barrage.count() : held != null ? held.count() : 0;
        int cap = barrage != null ? barrage.cap() : held != null ? held.cap() : 0;
        if (barrage == null && held == null) return;
        // The shown cap cannot exceed the hands that are still free: cap 8, count 3 and 2
        // available give 5.
        cap = Math.min(cap, count + Hands.available(player));
        int stage = Moveset.stageOf(player);
        // In mass mode the label uses the "frenzy" key; otherwise it uses the worn face's ability
        // name.
        String name = Component.m_237115_("ability.reauthsloth." + (Legs.massed(player)
                        ? "frenzy" : Faces.worn(player, stage, second(player)).abilityName(stage))).getString();
        // Count 3 with cap 5 draws "|||..  3/5"; max(count, cap) keeps the denominator at least
        // count.
        player.m_5661_(Component.m_237113_(
                name + "  " + "|".repeat(count) + ".".repeat(Math.max(0, cap - count)) + "  "
                        + count + "/" + Math.max(count, cap))
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /** Отпускание клавиши удара: удар наносит только тот знак, что запустил работу. */
    public static void settleBarrage(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        // keyUp comes first in each condition, so both keys' releases are processed on every call.
        // A strike fires only for the key that matches SECOND.
        if (HandKeys.keyUp(Hands.BARRAGE_PRESSES, player.m_20148_(), now) != null
                && !second(player)) {
            SlothAuthority.strike(player);
        }
        if (HandKeys.keyUp(Hands.BARRAGE2_PRESSES, player.m_20148_(), now) != null
                && second(player)) {
            SlothAuthority.strike(player);
        }
    }

    /** Рука работы переходит в захват пойманной сущности. */
    public static void gripFromJob(ServerPlayer player, Hands.Hand hand, LivingEntity caught) {
        Moveset.report(player, Devotion.Kind.COLOSSUS_HELD, 1);
        hand.job = null;
        hand.pose = -1;
        hand.fixedPlace = false;
        // The hand leaves its job and enters state 2 holding the caught entity's id, with all
        // strike and swing fields cleared.
        hand.state = Hands.HOLDING;
        hand.heldId = caught.m_19879_();
        hand.strike = 0; hand.strikeAt = null; hand.swingFrom = null;
        // The hand's length is its distance from the player's m_146892_ point, clamped to 1.5–20:
        // 0.8 becomes 1.5 and 25 becomes 20.
        hand.length = Math.max(Hands.MIN_REACH, Math.min(Hands.MAX_REACH, player.m_146892_().m_82554_(hand.pos)));
        Reach.caught(player, caught);
    }

    public static void boom(ServerPlayer player, Vec3 at, float volume, float pitch) {
        player.m_9236_().m_5594_(null, BlockPos.m_274446_(at),
                SoundEvents.f_11913_, SoundSource.PLAYERS, volume, pitch);
    }

    /** Базовый урон удара барража. */
    public static float barrageHit() { return SlothConfig.hit(SlothConfig.BARRAGE_HIT); }

    /** Потолок накопления ударов для стадии; на стадии 0 ограничен ещё и конфигом. */
    public static int strikeCap(int stage) {
        // At stage 0 the config BARRAGE_MAX can lower the face cap but never raise it.
        return stage == 0 ? Math.min(Faces.cap(0), SlothConfig.BARRAGE_MAX.get()) : Faces.cap(stage);
    }
    private Strike() {}
}
