/*
 * Keeps two static maps keyed by player UUID: each bearer's planted host set and their aimed host.
 * plant runs a chain of checks before adding a host and charging madness. vessels prunes loaded
 * dead hosts and returns the living ones. inherit takes the aimed or nearest vessel and removes it
 * and the aim, then either hands a player vessel to Possession or kills a mob and moves the bearer
 * onto its spot. Entries last until forget, pull or inherit removes them; a host not found in the
 * level is kept rather than pruned.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.api.Seize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The fingers a sloth bearer plants into living hosts. A bearer holds up to
 * {@value #MAX_FINGERS}, can aim at one of them, pull one out, and INHERIT a
 * planted vessel: a player vessel is taken through {@link Possession}, a mob
 * vessel is killed and the bearer becomes it through {@link Morph}. The roster
 * is kept in memory per bearer.
 */
public final class Fingers
{
    /** How close a host must be to plant a finger. */
    public static final double PLANT_REACH = 4.0;
    /** Planted fingers per bearer. */
    public static final int MAX_FINGERS = 5;

    /**
     * Per bearer, host UUIDs in plant order. A host is in at most one set because plant refuses
     * any host that owner already finds.
     */
    private static final Map<UUID, Set<UUID>> PLANTED = new HashMap<>();
    /** Per bearer: the vessel they aimed at for the next inheritance. Absent → nearest. */
    private static final Map<UUID, UUID> CHOSEN = new HashMap<>();

    private Fingers() {}

    /** @return the planted set for {@code bearer}, created empty on first touch. */
    private static Set<UUID> planted(Player bearer)
    {
        // The LinkedHashSet keeps plant order, which vessels returns and pick relies on to break
        // distance ties.
        return PLANTED.computeIfAbsent(bearer.m_20148_(), k -> new LinkedHashSet<>());
    }

    /** @return how many fingers {@code bearer} has planted. */
    public static int count(Player bearer)
    {
        // Counts every stored host, including dead or unloaded ones that vessels has not pruned.
        return planted(bearer).size();
    }

    /** Forget {@code bearer}'s fingers and aim together. */
    public static void forget(Player bearer)
    {
        PLANTED.remove(bearer.m_20148_());
        CHOSEN.remove(bearer.m_20148_());
    }

    /** @return {@code bearer}'s living, loaded vessels; loaded dead ones are pruned. */
    public static List<LivingEntity> vessels(ServerPlayer bearer)
    {
        List<LivingEntity> out = new ArrayList<>();
        Set<UUID> ids = planted(bearer);
        // Only hosts found in this level and no longer alive are dropped; a host that cannot be
        // found stays planted.
        ids.removeIf(id -> { Entity e = bearer.m_284548_().m_8791_(id); return e != null && !e.m_6084_(); });
        for (UUID id : ids)
            if (bearer.m_284548_().m_8791_(id) instanceof LivingEntity le && le.m_6084_())
                out.add(le);
        return out;
    }

    /**
     * Plant a finger into {@code host}. The bearer must be sloth, the host alive
     * and not the bearer, not refusing the implant, not already fingered, and a
     * player host must not refuse possession. The bearer must be under the
     * {@link #MAX_FINGERS} line and keep at least one free hand. Costs madness.
     *
     * @return {@code true} iff planted.
     */
    public static boolean plant(ServerPlayer bearer, LivingEntity host)
    {
        // Checks stop at the first failure. The first three fail silently, and the rest tell the
        // bearer why.
        if (!SlothAuthority.isSloth(bearer)) return false;
        if (host == bearer || !host.m_6084_()) return false;
        if (Seize.refuses(host, bearer, "implant")) return false;
        // owner scans every bearer, so a host fingered by anyone, this bearer included, is
        // refused.
        if (owner(host) != null) { say(bearer, "reauthsloth.finger.taken"); return false; }
        if (host instanceof Player hp && Possession.refuses(hp))
        { say(bearer, "reauthsloth.finger.refused"); return false; }
        // The limit counts stored UUIDs, so an unpruned dead or unloaded host still takes a slot.
        if (planted(bearer).size() >= MAX_FINGERS)
        { say(bearer, "reauthsloth.finger.too_many"); return false; }
        // available must be 2 or more; with exactly one free hand the plant is refused.
        if (Hands.available(bearer) <= 1)
        { say(bearer, "reauthsloth.finger.keep_one"); return false; }

        // Madness (4) and progress are charged only after every check passes. FINGERS_ALIVE is
        // reported with the new count, e.g. 3 after the third plant.
        planted(bearer).add(host.m_20148_());
        AuthData.addMadness(bearer, 4);
        Moveset.add(bearer, 4.0);
        Moveset.report(bearer, Devotion.Kind.PLANT_FINGER, 1);
        Moveset.report(bearer, Devotion.Kind.FINGERS_ALIVE, count(bearer));
        AutoLogs.chat(bearer, Component.m_237110_("reauthsloth.finger.planted", host.m_5446_())
                .m_130940_(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /** @return the bearer whose finger is planted in {@code host}, else null. */
    public static UUID owner(Entity host)
    {
        // Linear scan over all bearers that returns the first one whose set holds the host.
        for (var e : PLANTED.entrySet())
            if (e.getValue().contains(host.m_20148_())) return e.getKey();
        return null;
    }

    /** Aim the bearer's next inheritance at {@code host}.
     *  @return {@code false} iff {@code host} is not one of {@code bearer}'s planted vessels, or is
     *  already the aim. */
    public static boolean choose(ServerPlayer bearer, LivingEntity host)
    {
        // A planted but dead or unloaded host can still be aimed at; pick then finds no match
        // among the living and falls back to the nearest.
        if (!planted(bearer).contains(host.m_20148_()) || host.m_20148_().equals(CHOSEN.get(bearer.m_20148_()))) return false;
        CHOSEN.put(bearer.m_20148_(), host.m_20148_());
        AutoLogs.chat(bearer, Component.m_237110_("reauthsloth.finger.chosen", host.m_5446_())
                .m_130940_(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /** Pull {@code host}'s finger out, clearing the aim if it pointed there.
     *  @return {@code false} iff {@code host} is not one of {@code bearer}'s. */
    public static boolean pull(ServerPlayer bearer, LivingEntity host)
    {
        if (!planted(bearer).remove(host.m_20148_())) return false;
        // Clears the aim so CHOSEN never keeps pointing at a host that is no longer planted.
        if (host.m_20148_().equals(CHOSEN.get(bearer.m_20148_()))) CHOSEN.remove(bearer.m_20148_());
        say(bearer, "reauthsloth.finger.pulled");
        return true;
    }

    /** Inherit one planted vessel, player or mob (see class doc).
     *  @return {@code false} iff the bearer has no living vessel, or the vessel is a
     *  player who can't be possessed. */
    public static boolean inherit(ServerPlayer bearer)
    {
        // vessels prunes and filters, so whatever pick returns is alive and loaded.
        List<LivingEntity> alive = vessels(bearer);
        if (alive.isEmpty()) return false;
        LivingEntity vessel = pick(bearer, alive);
        // The finger and the aim are consumed before either branch runs, including the branch that
        // returns false.
        planted(bearer).remove(vessel.m_20148_());
        CHOSEN.remove(bearer.m_20148_());
        Possession.leaving(bearer);

        // a player vessel is possessed
        if (vessel instanceof ServerPlayer vp && !Possession.lost(vp) && Possession.bearerOf(vp) == null)
        {
            bearer.m_20095_();
            bearer.f_19789_ = 0.0F;
            Possession.take(bearer, vp);
            // Inheriting costs 25 madness, against 4 for planting.
            AuthData.addMadness(bearer, 25);
            Moveset.add(bearer, 25);
            AutoLogs.chat(bearer, Component.m_237110_("reauthsloth.finger.woke", vp.m_5446_())
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            return true;
        }
        // A player vessel that is lost or already borne ends here with false.
        if (vessel instanceof Player) return false;

        // a mob vessel dies and the bearer takes its place and form
        Vec3 at = vessel.m_20182_();
        // The position is captured before the mob is killed so the bearer lands where it stood;
        // Morph receives the vessel after that.
        vessel.m_146870_();
        bearer.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        bearer.m_21153_(bearer.m_21233_());
        bearer.m_20095_();
        bearer.f_19789_ = 0.0F;
        Morph.become(bearer, vessel);
        AuthData.addMadness(bearer, 25);
        Moveset.add(bearer, 25);
        AutoLogs.chat(bearer, Component.m_237110_("reauthsloth.finger.woke", vessel.m_5446_())
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        return true;
    }

    /** The chosen vessel if still living, else the nearest. */
    private static LivingEntity pick(ServerPlayer bearer, List<LivingEntity> alive)
    {
        // A stored aim missing from the living list matches nothing, so the nearest is used.
        UUID key = CHOSEN.get(bearer.m_20148_());
        for (LivingEntity v : alive)
            if (v.m_20148_().equals(key)) return v;
        LivingEntity nearest = alive.get(0);
        // The strict less-than keeps the earlier planted vessel when two are equally close.
        for (LivingEntity v : alive)
            if (v.m_20280_(bearer) < nearest.m_20280_(bearer)) nearest = v;
        return nearest;
    }

    private static void say(ServerPlayer p, String key)
    {
        // Failure feedback uses dark gray, apart from the purple chat lines sent on success.
        p.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY), true);
    }
}
