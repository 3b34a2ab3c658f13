/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the madness of
 * authority bearers: its stages, its slow ebb, lapses past the authority's threshold, and what a
 * rising stage sets off (the authority's voice, lent-madness callbacks).
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityLapseEvent;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.api.BorrowedMadness;
import com.alvevo.authcore.api.Mind;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public final class Madness {
    /** Madness runs from 0 to MAX. */
    public static final double MAX = 100.0;
    /** Stages: 0 below 25, 1 from 25, 2 from 50, 3 from 75. */
    private static final double[] STAGE_AT = {25.0, 50.0, 75.0};
    /** The ebb each tick, when the mind can bear it: 1 madness every 10 seconds. */
    private static final double EBB = 0.005;
    /** Ticks between lapse rolls. */
    private static final int LAPSE_EVERY = 20;
    /** Chance of a lapse per roll at full madness, before resistance; it scales with how far past the threshold. */
    private static final double LAPSE_CHANCE = 0.1;

    private static final List<Function<Player, Double>> RESISTANCES = new CopyOnWriteArrayList<>();

    private Madness() {
    }

    public static int stageOf(double madness) {
        int stage = 0;
        while (stage < STAGE_AT.length && madness >= STAGE_AT[stage]) stage++;
        return stage;
    }

    /** factor(player) multiplies the lapse chance: below 1 resists, 1 is neutral. */
    public static void registerLapseResistance(Function<Player, Double> factor) {
        RESISTANCES.add(factor);
    }

    /** The product of every registered factor for the player. */
    public static double resistance(Player player) {
        double product = 1.0;
        for (Function<Player, Double> factor : RESISTANCES) {
            Double f = factor.apply(player);
            if (f != null) product *= f;
        }
        return product;
    }

    /** Whether madness moves at all: CoreConfig.MADNESS and the world's MADNESS_RULE. */
    public static boolean on(Player player) {
        return CoreConfig.MADNESS.get() && player.m_9236_().m_46469_().m_46207_(CoreEvents.MADNESS_RULE);
    }

    /** One player tick: madness ebbs and, past the sin's threshold, the sin may lapse. */
    static void tick(ServerPlayer player) {
        if (AuthData.all(player).isEmpty() || !on(player)) return;
        double was = AuthData.getMadness(player);
        if (was > 0 && !Mind.unbearable(player)) moved(player, was, AuthData.setMadness(player, was - EBB));
        Authority sin = AuthData.getSin(player);
        if (sin == null || player.f_19797_ % LAPSE_EVERY != 0) return;
        double madness = AuthData.getMadness(player);
        if (madness <= sin.threshold() || sin.threshold() >= MAX) return;
        double chance = LAPSE_CHANCE * (madness - sin.threshold()) / (MAX - sin.threshold()) * resistance(player);
        if (player.m_217043_().m_188500_() < chance) {
            MinecraftForge.EVENT_BUS.post(new AuthorityLapseEvent(player));
        }
    }

    /** After madness went from was to now: a risen stage speaks and lends. */
    static void moved(Player player, double was, double now) {
        int from = stageOf(was);
        int to = stageOf(now);
        if (to <= from || !(player instanceof ServerPlayer host)) return;
        Authority sin = AuthData.getSin(player);
        if (sin != null && sin.voices().size() >= to && !sin.voices().get(to - 1).isEmpty()) {
            List<String> lines = sin.voices().get(to - 1);
            MutableComponent line = Component.m_237115_(lines.get(host.m_217043_().m_188503_(lines.size())));
            if (sin.colour() != null) line.m_130940_(sin.colour());
            AutoLogs.chat(host, line.m_130940_(ChatFormatting.ITALIC));
        }
        Set<String> mods = new LinkedHashSet<>();
        for (Authority held : AuthData.all(player)) mods.add(held.id().m_135827_());
        for (String mod : mods) BorrowedMadness.lent(mod, host, now - was);
    }
}
