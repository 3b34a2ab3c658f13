/*
 * Keeps bounty state for every hunter in static maps keyed by UUID, and drives it through tick,
 * which must be called each tick with the hunter's Devotion. When a hunter has no hunt, tick
 * counts his ticks in THINKING, and at each THINK_EVERY mark it may pick a target with chooseFor
 * and open a hunt with start, which also puts the BOUNTY quest on a Devotion page. While a hunt
 * runs, its clock is that page's ticks left, so losing the page ends the hunt on the next tick.
 * died settles hunts when a target dies, and forget clears a hunter's entries.
 */
package com.alvevo.sloth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/**
 * Bounties: now and then a hunter is given another player to kill, and is told
 * from time to time where that player is.
 */
public final class Bounty {
    /** Ticks between chances to name a target. */
    private static final int THINK_EVERY = 36000;
    /** Chance that such a moment names anyone. */
    private static final double CHANCE = 0.5;
    /** Ticks before a named player can be named again. */
    private static final long NOT_AGAIN = 2 * 36000;
    /** Ticks between reports of where the target is. */
    private static final int TELL_EVERY = 600;
    /** Ticks the target may stay offline before the bounty is dropped. */
    private static final int OFFLINE_LIMIT = 6000;
    /** Ticks after the hunter's last hit during which the kill still counts as his. */
    private static final int CREDIT_TICKS = 60;
    /**
     * Both are compared with the straight-line length of the offset in tellWhere, and the tests
     * are strict, so a target exactly 200 away still counts as "some way".
     */
    private static final double FAR = 200;      // farther than this is "far"
    private static final double NEAR = 50;      // farther than this is "some way"

    /** One running bounty: who is hunted and under which name. */
    private static final class Hunt {
        final UUID target;
        final String name;       // the target's profile name when named
        /**
         * Set once the target has been warned at half time, and never cleared while the hunt
         * lasts.
         */
        boolean whispered;
        /**
         * Consecutive ticks the target has been absent; set back to 0 whenever he is found online.
         */
        int offline;
        Hunt(UUID target, String name) { this.target = target; this.name = name; }
    }

    /**
     * Running hunts, keyed by the hunter's UUID, so a hunter has at most one; isHunted keeps each
     * target to one hunter.
     */
    private static final Map<UUID, Hunt> HUNTS = new HashMap<>();
    /**
     * Ticks each hunter has spent without a hunt since the last THINK_EVERY mark.
     */
    private static final Map<UUID, Integer> THINKING = new HashMap<>();
    /**
     * Game time at which each player was last named; kept across hunts and never pruned here, so
     * chooseFor can skip him for NOT_AGAIN ticks.
     */
    private static final Map<UUID, Long> LAST_NAMED = new HashMap<>();

    private Bounty() {}

    /** The name of the hunter's target, or an empty string if he has none. */
    public static String nameFor(ServerPlayer hunter) {
        Hunt hunt = HUNTS.get(hunter.m_20148_());
        return hunt == null ? "" : hunt.name;
    }

    /** Advances the hunter's bounty by one tick, or thinks about starting one. */
    static void tick(ServerPlayer hunter, Devotion devotion) {
        Hunt hunt = HUNTS.get(hunter.m_20148_());

        if (hunt == null) {
            if (!SlothConfig.BOUNTY.get()) return;
            // merge starts a new hunter's count at 1, so the first chance comes on his 36000th
            // tick without a hunt.
            int thought = THINKING.merge(hunter.m_20148_(), 1, Integer::sum);
            if (thought < THINK_EVERY) return;
            // The count is reset before the roll, so a failed roll or a lack of targets still
            // waits a full period.
            THINKING.put(hunter.m_20148_(), 0);
            if (hunter.m_217043_().m_188500_() >= CHANCE) return;
            // chooseFor may return null; start then returns false and no hunt opens.
            start(hunter, devotion, chooseFor(hunter));
            return;
        }

        if (!devotion.isOpen(Devotion.BOUNTY)) {                          // the quest left its page
            HUNTS.remove(hunter.m_20148_());
            return;
        }

        ServerPlayer target = hunter.f_8924_.m_6846_().m_11259_(hunt.target);
        if (target == null) {
            devotion.hold(Devotion.BOUNTY);                               // the clock stops while the target is offline
            // After 6000 straight offline ticks the hunt ends, and cancel also withdraws the quest
            // page.
            if (++hunt.offline >= OFFLINE_LIMIT) cancel(hunter, devotion);
            return;
        }
        hunt.offline = 0;

        // hold adds one tick for every tick the countdown takes, so left passes through every
        // value, and the hunter is told at each multiple of 600, for example at 47400 and then
        // 46800.
        int left = devotion.leftOn(Devotion.BOUNTY);
        if (left % TELL_EVERY == 0) tellWhere(hunter, target);

        // Half the quest's limit: with the bounty's 48000-tick limit, the target is warned once
        // left falls to 24000 or below.
        if (!hunt.whispered && left <= Devotion.ALL.get(Devotion.BOUNTY).limit() / 2) {
            hunt.whispered = true;                                        // only once per bounty
            target.m_5661_(Component.m_237115_("reauthsloth.bounty.whisper")
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        }
    }

    /** Picks a random player who may be hunted, or null. */
    private static ServerPlayer chooseFor(ServerPlayer hunter) {
        if (!hunter.f_8924_.m_129799_()) return null;    // no bounties without PvP
        long now = hunter.m_9236_().m_46467_();
        List<ServerPlayer> open = new ArrayList<>();
        for (ServerPlayer other : hunter.f_8924_.m_6846_().m_11314_()) {
            if (other == hunter || other.m_5833_() || other.m_7500_()) continue;
            if (hunter.m_7307_(other)) continue;          // never a teammate
            Long named = LAST_NAMED.get(other.m_20148_());
            // A player named within the last 72000 ticks of game time is skipped.
            if (named != null && now - named < NOT_AGAIN) continue;
            if (isHunted(other)) continue;                // one hunter per target
            open.add(other);
        }
        // Uniform pick among the eligible players, using the hunter's random source.
        return open.isEmpty() ? null : open.get(hunter.m_217043_().m_188503_(open.size()));
    }

    private static boolean isHunted(ServerPlayer player) {
        // Linear scan over all hunts; no index by target is kept.
        for (Hunt h : HUNTS.values()) if (h.target.equals(player.m_20148_())) return true;
        return false;
    }

    /** Opens a bounty on the target. False if there is no target or no page for it. */
    static boolean start(ServerPlayer hunter, Devotion devotion, ServerPlayer target) {
        // give runs before any state is written, so a refused page leaves no hunt and no
        // LAST_NAMED entry. With a null target, give is never called.
        if (target == null || !devotion.give(Devotion.BOUNTY)) return false;
        HUNTS.put(hunter.m_20148_(), new Hunt(target.m_20148_(), target.m_36316_().getName()));
        LAST_NAMED.put(target.m_20148_(), hunter.m_9236_().m_46467_());

        hunter.m_5661_(Component.m_237110_("reauthsloth.bounty.named", target.m_5446_())
                .m_130940_(ChatFormatting.DARK_RED), false);
        // An immediate first report, so the hunter need not wait for the next multiple of
        // TELL_EVERY.
        tellWhere(hunter, target);
        return true;
    }

    /** Drops the hunter's bounty and withdraws the quest. */
    static void cancel(ServerPlayer hunter, Devotion devotion) {
        // Returns early when there is no hunt, so a hunter without one keeps his pages untouched.
        if (HUNTS.remove(hunter.m_20148_()) == null) return;
        devotion.withdraw(Devotion.BOUNTY);
    }

    /** Tells the hunter the direction and rough distance of the target on the action bar. */
    private static void tellWhere(ServerPlayer hunter, ServerPlayer target) {
        // When the two players' m_46472_ differ, only an "elsewhere" message is sent and no offset
        // is computed.
        if (hunter.m_9236_().m_46472_() != target.m_9236_().m_46472_()) {
            hunter.m_5661_(Component.m_237115_("reauthsloth.bounty.elsewhere")
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }
        Vec3 to = target.m_20182_().m_82546_(hunter.m_20182_());
        String way = compass(to);
        String how = to.m_82553_() > FAR ? "far" : to.m_82553_() > NEAR ? "some way" : "close";
        hunter.m_5661_(Component.m_237110_("reauthsloth.bounty.where", way, how)
                .m_130940_(ChatFormatting.DARK_RED), true);
    }

    private static String compass(Vec3 to) {
        String[] names = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
        // atan2(-x, z) is 0 when the offset points along +z, 90 along -x, ±180 along -z and -90
        // along +x, which matches the order of names. Example: the offset (-10, 0, 10) gives 45,
        // which is index 1, south-west.
        double angle = Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        // Rounding gives -4 to 4, and % keeps the sign, so floorMod maps -1 to 7 (south-east) and
        // -4 to 4 (north).
        int index = (int) Math.round(angle / 45) % 8;
        return names[Math.floorMod(index, 8)];
    }

    /** Settles bounties on a player who just died: credit to the hunter, or the bounty ends. */
    static void died(ServerPlayer dead, DamageSource source) {
        // Iterates over a copy because entries are removed inside the loop, either directly or
        // through cancel.
        for (Map.Entry<UUID, Hunt> entry : new ArrayList<>(HUNTS.entrySet())) {
            if (!entry.getValue().target.equals(dead.m_20148_())) continue;

            ServerPlayer hunter = dead.f_8924_.m_6846_().m_11259_(entry.getKey());
            if (hunter == null) {
                // Removed without touching any Devotion page.
                HUNTS.remove(entry.getKey());                 // hunter is offline
                continue;
            }

            // Credit goes to the hunter if he is the source's m_7639_, or if he is dead's m_21188_
            // and fewer than 60 ticks lie between m_21213_ and f_19797_. With the last hit at tick
            // 100, a death at 159 counts and one at 160 does not.
            boolean theirs = source.m_7639_() == hunter
                    || (dead.m_21188_() == hunter
                        && dead.f_19797_ - dead.m_21213_() < CREDIT_TICKS);
            if (theirs) {
                HUNTS.remove(entry.getKey());
                // Only the hunt entry is removed here; the quest page is left for the report to
                // settle.
                Moveset.report(hunter, Devotion.Kind.BOUNTY, 1);
            } else {
                cancel(hunter, Moveset.devotionOf(hunter));   // someone or something else got the kill
            }
        }
    }

    /** Clears all bounty state of the hunter. */
    static void forget(ServerPlayer hunter) {
        HUNTS.remove(hunter.m_20148_());
        // LAST_NAMED is kept, so a former target still waits out NOT_AGAIN, and no Devotion page
        // is withdrawn.
        THINKING.remove(hunter.m_20148_());
    }
}
