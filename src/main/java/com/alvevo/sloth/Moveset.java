/*
 * Drives the Sloth authority's server-side state for each player: a madness meter whose stage
 * picks the face worn, a four-row Gospel quest board with its rewards and penalties, changes to
 * damage, falls and collision size, and a set of test commands. Game events feed progress through
 * report(), which updates the player's Devotion and settles finished or failed quests into meter
 * changes and messages. The player tick advances the meter and quests, saves both into the
 * player's persistent Forge data and sends throttled updates to the client. All state sits in
 * static maps keyed by player UUID, built lazily by meter() and devotion() from saved data and
 * dropped on logout or when the player leaves the Mad path.
 */
package com.alvevo.sloth;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.Compatibility;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.api.Variant;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.SpringKey;
import com.alvevo.sloth.hands.jobs.LegionJob;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ties the madness meter and the Gospel quests together and turns them into
 * consequences the player can feel.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class Moveset
{
    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private Moveset() {}

    // ── The meter ─────────────────────────────────────────────────────────────

    private static final String TAG = "SlothMeter";

    /** Ticks after hurting or being hurt by a mob that still count as combat. */
    private static final int COMBAT_TICKS = 100;

    /**
     * Live meters per player UUID, built lazily by meter() from saved data and dropped on logout
     * or whenever the player is off the Mad path; the saved level is rewritten on every Mad-path
     * tick.
     */
    private static final Map<UUID, Meter> METERS = new HashMap<>();

    /** Adds madness to the meter of a Mad-path player. */
    public static void add(Player player, double amount) {
        // Players who are not ServerPlayers or are not on the Mad path are ignored, so callers may
        // report madness for anyone.
        if (player instanceof ServerPlayer sp && mad(sp)) {
            meter(sp).add(amount);
        }
    }

    // ── The Gospel ────────────────────────────────────────────────────────────

    private static final String DEVOTION_TAG = "SlothDevotion";

    /**
     * Gospel state per player UUID, restored lazily by devotion() from the DEVOTION_TAG compound
     * and cleared whenever METERS is.
     */
    private static final Map<UUID, Devotion> DEVOTIONS = new HashMap<>();

    /**
     * Credits progress of the given kind to the player's Gospel quests and
     * settles whatever that finished.
     */
    public static void report(ServerPlayer player, Devotion.Kind kind, int n) {
        // Both gates apply to every caller, so kill and night reports for Sane or non-Sloth
        // players are dropped here, and so is every report while quests are off.
        if (!mad(player) || !SlothConfig.GOSPEL_QUESTS.get()) return;

        Devotion d = devotion(player);
        // Progress is credited before settling, so a report that completes a quest pays out within
        // the same call.
        d.report(kind, n);
        settle(player, d);
        // Forces the next devotion sync.
        DEVOTION_SENT.remove(player.m_20148_());
    }

    /**
     * Pays out finished quests as madness and punishes failed ones by moving
     * the meter and, when configured, taking hands.
     */
    private static void settle(ServerPlayer player, Devotion d) {
        // drain() hands over the outcomes collected since the last settle, and each is handled
        // once: success through add(), failure by changing the meter directly.
        for (Devotion.Outcome o : d.drain()) {
            String id = Devotion.ALL.get(o.quest()).id();
            Meter m = meter(player);
            if (o.done()) {
                add(player, o.madness());
                say(player, "reauthsloth.devotion.done." + id);
            } else {
                // A failed quest shifts the level by the outcome's madness, keeps the stage and
                // clamps at zero: level 40 with madness -60 gives 0, not -20.
                m.restore(Math.max(0.0, m.level() + o.madness()), m.stage());
                player.m_5661_(
                    Component.m_237110_("reauthsloth.devotion.failed",
                        Component.m_237115_("reauthsloth.devotion.quest." + id),
                        SlothConfig.GOSPEL_TAKES_HANDS.get() ? -o.hands() : 0)
                        .m_130940_(ChatFormatting.DARK_RED), false);
                // Runs after every failure, so hands beyond the new allowance are handled at once.
                Hands.tooManyOut(player);
            }
        }
    }

    /**
     * Damage factor for the player: fixed on the Sane path, rising with the
     * meter's level on the Mad path.
     */
    private static final float SANE_DAMAGE = 0.6f;
    /**
     * Scaled by level/700, so the Mad factor runs from 1.0 at level 0 to 1.6 at level 700.
     */
    private static final float MAD_DAMAGE_MORE = 0.60f;

    public static float damageFactor(ServerPlayer player) {
        if (!mad(player)) return SANE_DAMAGE;
        // Example: level 350 gives progress 0.5 and a factor of 1 + 0.6 * 0.5 = 1.3; the Sane path
        // always returns 0.6.
        float progress = (float) (meter(player).level() / Meter.CAP);
        return 1 + MAD_DAMAGE_MORE * progress;
    }

    /** How many hands the Gospel has taken from a Mad-path player. */
    public static int lostHands(ServerPlayer player) {
        // Players off the Mad path read zero even while a Devotion entry is still cached.
        return mad(player) ? handsTaken(devotion(player)) : 0;
    }

    /** The hands taken, or zero when the Gospel is configured not to take hands. */
    private static int handsTaken(Devotion d) {
        return SlothConfig.GOSPEL_TAKES_HANDS.get() ? d.lostHands() : 0;
    }

    /** The player's Gospel quests. */
    public static Devotion devotionOf(ServerPlayer player) {
        return devotion(player);
    }

    /** True when the Sloth face the player wears is the Mass face. */
    public static boolean wearsMass(ServerPlayer player) {
        // Without a registered Sloth authority no face can belong to Sloth, so the answer is
        // false.
        Authority sloth = AuthorityRegistry.get(SlothAuthority.SLOTH);
        if (sloth == null) return false;

        // Uses the primary variant when Sloth is the player's main sin, otherwise the variant
        // stored for Sloth as an extra sin.
        Variant v = AuthData.getSin(player) == sloth
            ? AuthData.getVariant(player)
            : AuthData.getExtraSinVariant(player, sloth);

        return v != null && SlothAuthority.MASS_FACE.equals(v.id());
    }

    /**
     * The stage of the Sloth face the player wears: 0 when there is none,
     * otherwise the face's stage.
     */
    public static int stageOf(ServerPlayer player) {
        Authority sloth = AuthorityRegistry.get(SlothAuthority.SLOTH);
        if (sloth == null) return 0;

        Variant v = AuthData.getSin(player) == sloth
            ? AuthData.getVariant(player)
            : AuthData.getExtraSinVariant(player, sloth);

        if (v == null) return 0;
        // The Mass face counts as the top stage.
        if (SlothAuthority.MASS_FACE.equals(v.id())) return 3;
        // Negative results from Faces.stageOf count as stage 0.
        return Math.max(0, Faces.stageOf(v.id()));
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the meter advances once per player per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // All state lives on the server, so non-ServerPlayer copies of the tick are ignored.
        if (!(event.player instanceof ServerPlayer player)) return;

        // Off the Mad path: drop the cached state and hide the meter.
        if (!mad(player)) {
            METERS.remove(player.m_20148_());
            DEVOTIONS.remove(player.m_20148_());
            DEVOTION_SENT.remove(player.m_20148_());
            // SENT holds an entry only after a meter message went out, so HIDDEN is sent once when
            // the player leaves the Mad path, not on every tick.
            if (SENT.remove(player.m_20148_()) != null) {
                SlothNetwork.sendMeter(player, SlothNetwork.MeterMsg.HIDDEN);
            }
            // Saved state is cleared for Sane Sloth players and for players
            // no longer carrying Sloth at all.
            boolean isSloth = SlothAuthority.isSloth(player);
            if (isSloth || !AuthData.carries(player, SlothAuthority.SLOTH)) {
                clear(player);
            }
            // Sane Sloth players go back to the Sane face.
            if (isSloth && stageOf(player) != 0) {
                AuthData.swapVariant(player, SlothAuthority.SANE);
            }
            return;
        }

        // Creating the meter here restores the saved level on the first Mad tick after login or
        // after a change of path.
        Meter m = meter(player);

        // Keep the meter's stage in step with the face actually worn.
        int worn = stageOf(player);
        // Only the stage is replaced and the level stays as it is.
        if (m.stage() != worn) m.restore(m.level(), worn);

        int now = player.f_19797_;
        // Combat lasts COMBAT_TICKS (100) after either timestamp: with now at 500 and m_21213_ at
        // 420, 80 < 100 keeps the player in combat.
        boolean inCombat = now - player.m_21213_() < COMBAT_TICKS
                        || now - player.m_21215_()   < COMBAT_TICKS;

        // tick() yields a single event per call; only WARN and SWITCH are acted on here.
        Meter.Event e = m.tick(inCombat);
        if (e == Meter.Event.WARN) {
            int coming = m.pendingStage();
            // Stages 1..3 get their own warning; anything else the generic one.
            say(player, coming >= 1
                ? "reauthsloth.mad.warn." + coming
                : "reauthsloth.mad.warn");
        } else if (e == Meter.Event.SWITCH) {
            // Stage 0 plays no transformation, but the face is still swapped and the wheel
            // refreshed.
            if (m.stage() != 0) {
                SlothNetwork.sendTransform(player, m.stage());
            }
            // The face follows the meter's stage.
            if (AuthData.swapVariant(player, Faces.faceFor(player, m.stage()))) {
                // The message appears only when swapVariant reports a change.
                say(player, "reauthsloth.mad.switched");
            }
            SlothNetwork.sendWheel(player);
        }

        // The level is written every tick so it survives logout; the stage is not saved, because
        // meter() takes it from the face worn when it restores.
        data(player).m_128347_("level", m.level());
        sync(player, m);

        // ── The Gospel ────────────────────────────────────────────────────────
        Devotion d = devotion(player);
        // clock drives the idle check below; the same server counter, m_129921_, paces sync and
        // the once-a-second checks in watchNight.
        long clock = player.f_8924_.m_129921_();
        if (SlothConfig.GOSPEL_QUESTS.get()) {
            // Stage 0 is passed as 1; awake() updates the idle record as a side effect of this
            // call.
            d.tick(Math.max(1, m.stage()), awake(player, clock), RANDOM);
            // Warn once a minute before an unfinished quest runs out.
            for (int row = 0; row < Devotion.ROWS; row++) {
                // Fires only on the tick where left(row) is exactly 1200, and only for rows
                // holding a quest (index 0 or more) that is not done.
                if (d.quest(row) >= 0 && !d.done(row) && d.left(row) == Devotion.WARN_AT) {
                    say(player, "reauthsloth.devotion.warn");
                    player.m_9236_()
                        .m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 0.8f);
                }
            }
            // Bounty ticks only while quests are on.
            Bounty.tick(player, d);
        } else {
            // Quests switched off.
            d.reset();
        }
        // Night tracking runs whether or not quests are on, but report() drops its credit while
        // they are off.
        watchNight(player);

        // Settling after the tick also covers outcomes produced inside d.tick and by the reports
        // watchNight made.
        settle(player, d);

        // Save the quests into the persisted data.
        CompoundTag persisted = persisted(player);
        // Rewritten in full every tick from savedIds and savedNumbers, which devotion() reads back
        // as the pages string list and the numbers array.
        CompoundTag root = persisted.m_128469_(DEVOTION_TAG);
        ListTag pages = new ListTag();
        for (String id : d.savedIds()) pages.add(StringTag.m_129297_(id));
        root.m_128365_("pages", pages);
        root.m_128385_("numbers", d.savedNumbers());
        persisted.m_128365_(DEVOTION_TAG, root);
        // Called last so the client sees the state after settling.
        syncDevotion(player, d);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player cache, so a returning player rebuilds the meter and quests from
        // saved data.
        METERS.remove(event.getEntity().m_20148_());
        SENT.remove(event.getEntity().m_20148_());
        DEVOTIONS.remove(event.getEntity().m_20148_());
        DEVOTION_SENT.remove(event.getEntity().m_20148_());
        STOOD_AT.remove(event.getEntity().m_20148_());
        STOOD.remove(event.getEntity().m_20148_());
        NIGHT.remove(event.getEntity().m_20148_());
        KILLS.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer sp) Bounty.forget(sp);
    }

    /**
     * One generator shared by quest ticks and forced failures.
     */
    private static final Random RANDOM = new Random();

    // ── Smoke ────────────────────────────────────────────────────────────────

    private static final int AWAY_AFTER = 6000;

    @SubscribeEvent
    public static void smoke(TickEvent.ServerTickEvent event) {
        // Runs the SmokeTest once per server tick, at END.
        if (event.phase == TickEvent.Phase.END) SmokeTest.tick(event.getServer());
    }

    /**
     * Clock value at which the player last moved or turned, read by awake().
     */
    private static final Map<UUID, Long> STOOD_AT = new HashMap<>();

    /**
     * Last position-plus-look vector, compared each tick to detect movement.
     */
    private static final Map<UUID, Vec3> STOOD = new HashMap<>();

    /** Whether the player has moved or looked around within the last AWAY_AFTER ticks. */
    private static boolean awake(ServerPlayer player, long clock) {
        Vec3 was = STOOD.get(player.m_20148_());

        // Position plus look direction, so turning the head counts too.
        Vec3 now = player.m_20182_().m_82549_(player.m_20154_());
        // A first call records the player as having just moved; changes within the 1.0e-4
        // threshold leave the timestamp alone.
        if (was == null || was.m_82557_(now) > 1.0e-4) {
            STOOD.put(player.m_20148_(), now);
            STOOD_AT.put(player.m_20148_(), clock);
        }
        // Example: a last change at clock 10000 means awake until clock 15999, since 16000 - 10000
        // = 6000 is not below AWAY_AFTER.
        return clock - STOOD_AT.getOrDefault(player.m_20148_(), clock) < AWAY_AFTER;
    }

    // ── Nights ───────────────────────────────────────────────────────────────

    /** Per-player night watch for the NO_REST quest. */
    private static final class Night
    {
        /**
         * Seconds counted under open sky this night; reset while sleeping and by day.
         */
        int outside;
        /**
         * Day time seen on the previous tick, compared with the current one to spot a skipped
         * night.
         */
        long dayTime;
        /**
         * Set while sleeping, so a skip caused by sleep earns no NO_REST credit.
         */
        boolean slept;
    }

    private static final Map<UUID, Night> NIGHT = new HashMap<>();

    /** Progress credited for a night skipped without sleeping. */
    private static final int NIGHT_NEEDS = 400;

    private static void watchNight(ServerPlayer player) {
        Night nt = NIGHT.computeIfAbsent(player.m_20148_(), id -> new Night());

        // Once a second, report how many fingers are alive.
        if (player.f_8924_.m_129921_() % 20 == 0) {
            // Reported once every 20 counts of the server counter, whether or not it is night.
            report(player, Devotion.Kind.FINGERS_ALIVE, Fingers.count(player));
        }

        // A jump in day time during the night means the night was skipped.
        long time = player.m_9236_().m_46468_();
        // Example: previous 13000, now 24000; the jump of 11000 exceeds 100 and 13000 % 24000 =
        // 13000 is past 12500, so the night counts as skipped. On the first tick dayTime is 0,
        // which is never past 12500.
        boolean skipped = time - nt.dayTime > 100
            && nt.dayTime % 24000L > 12500L;
        // Updated before the early returns so every branch compares against the latest tick.
        nt.dayTime = time;

        // While m_5803_ holds, the night is marked slept and the open-sky count restarts.
        if (player.m_5803_()) {
            nt.outside = 0;
            nt.slept = true;
            return;
        }

        if (skipped) {
            // A skip while not sleeping credits NIGHT_NEEDS (400) at once; slept is cleared either
            // way for the next night.
            if (!nt.slept) report(player, Devotion.Kind.NO_REST, NIGHT_NEEDS);
            nt.slept = false;
            return;
        }

        // Outside the night both fields reset, so the open-sky count never carries over into the
        // next night.
        if (!player.m_9236_().m_46462_()) {
            nt.outside = 0;
            nt.slept = false;
            return;
        }

        // Each second at night under open sky counts toward NO_REST.
        if (player.f_8924_.m_129921_() % 20 == 0
                && player.m_9236_().m_45527_(player.m_20183_())) {
            // The running count is reported, not a single step: the first qualifying second
            // reports 1, the next 2.
            report(player, Devotion.Kind.NO_REST, ++nt.outside);
        }
    }

    // ── Kills ────────────────────────────────────────────────────────────────

    private static final Map<UUID, ArrayDeque<Long>> KILLS = new HashMap<>();

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Returns when the level's f_46443_ is set, so only the server side counts deaths.
        if (dead.m_9236_().f_46443_) return;

        DamageSource src = event.getSource();

        // Bounty hears of every player death before any check on the killer.
        if (dead instanceof ServerPlayer sp) Bounty.died(sp, src);

        MinecraftServer server = dead.m_9236_().m_7654_();
        if (server == null) return;

        // Every player holding the victim gets credit for the kill and its cause.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Credit goes to every player for whom Reach.holds is true, whoever landed the blow;
            // report() then drops it for those off the Mad path.
            if (sp != dead && Reach.holds(sp, dead)) {
                report(sp, Devotion.Kind.KILL_HELD, 1);
                if (src.m_276093_(DamageTypes.f_268722_))
                    report(sp, Devotion.Kind.DROWN, 1);
                if (src.m_269533_(DamageTypeTags.f_268745_))
                    report(sp, Devotion.Kind.BURN, 1);
            }
        }

        // Everything below needs a ServerPlayer killer who is not the victim and who is on the Mad
        // path.
        if (!(src.m_7639_() instanceof ServerPlayer killer) || killer == dead) return;
        if (!mad(killer)) return;

        // Villager, golem, march and legion credit all need the UNSEEN_HANDS damage type; boss
        // kills count with any damage.
        boolean unseen = src.m_276093_(SlothDamage.UNSEEN_HANDS);

        if (dead instanceof Villager && unseen) {
            report(killer, Devotion.Kind.VILLAGER, 1);
        }
        if (dead instanceof IronGolem && unseen) {
            report(killer, Devotion.Kind.GOLEM, 1);
        }

        if (dead instanceof WitherBoss || dead instanceof Warden) {
            report(killer, Devotion.Kind.BOSS, 1);
        }

        // Enemy kills count toward the pack quest over a one-minute window.
        if (dead instanceof Enemy) {
            // Example: kills at 0, 600 and 1300; at 1300 the first is 1300 ticks old and dropped,
            // leaving 2 as the PACK count.
            ArrayDeque<Long> q = KILLS.computeIfAbsent(
                killer.m_20148_(), k -> new ArrayDeque<>());
            long now = killer.f_8924_.m_129921_();
            q.addLast(now);
            while (!q.isEmpty() && now - q.peekFirst() > 1200) q.removeFirst();
            report(killer, Devotion.Kind.PACK, q.size());

            // NIGHT_KILL credit applies only to Enemy kills.
            if (killer.m_9236_().m_46462_()) {
                report(killer, Devotion.Kind.NIGHT_KILL, 1);
            }
        }

        // Marching credits TRAMPLE when Legs.massed holds, otherwise MARCH_KILL.
        if (Legs.marching(killer) && unseen) {
            report(killer, Legs.massed(killer)
                ? Devotion.Kind.TRAMPLE : Devotion.Kind.MARCH_KILL, 1);
        }

        // Needs some hand in the killer's HandPool running a LegionJob.
        if (unseen && HandPool.of(killer).find(LegionJob.class) != null) {
            report(killer, Devotion.Kind.LEGION_KILL, 1);
        }
    }

    // ── Syncing to client ────────────────────────────────────────────────────────────

    private record Sent(double level, int stage, int pending, int at) {}

    /**
     * Last meter values sent per player, with the counter value at sending; sync uses them to skip
     * unchanged messages and onTick to decide whether HIDDEN is due.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    /** Ticks after which an unchanged meter is sent again. */
    private static final int SYNC_EVERY = 20;

    private static void sync(ServerPlayer player, Meter m) {
        // Rounded to one decimal so small drift does not trigger a resend: 123.456 becomes
        // 1234.56, rounds to 1235 and gives 123.5.
        double level = Math.round(m.level() * 10.0) / 10.0;
        int now = player.f_8924_.m_129921_();

        Sent s = SENT.get(player.m_20148_());
        // Skips only when level, stage and pending stage all match and fewer than SYNC_EVERY (20)
        // ticks have passed; any change or the timeout sends again.
        if (s != null && s.level() == level && s.stage() == m.stage()
                      && s.pending() == m.pendingStage()
                      && now - s.at() < SYNC_EVERY) return;

        SENT.put(player.m_20148_(), new Sent(level, m.stage(), m.pendingStage(), now));
        SlothNetwork.sendMeter(player,
            new SlothNetwork.MeterMsg(true, level,
                m.stage(), m.pendingStage(), (float) m.pendingProgress()));
        // The wheel goes out with every meter message.
        SlothNetwork.sendWheel(player);
    }

    /**
     * Per player, index 0 holds the quest signature last sent and index 1 the counter value at
     * sending; removing an entry forces the next sync.
     */
    private static final Map<UUID, long[]> DEVOTION_SENT = new HashMap<>();

    /**
     * Sends the quest rows to the client when they change, and at least once
     * a second otherwise.
     */
    private static void syncDevotion(ServerPlayer player, Devotion d) {
        long sig = d.lostHands();
        for (int i = 0; i < Devotion.ROWS; i++) {
            // Folds lost hands and each row's quest, progress and done flag into one number: lost
            // 0 and a row with quest 2, progress 5, not done gives 0*37 + 62 + 10 + 0 = 72 before
            // the next row. left and waiting are not part of it, so their changes reach the client
            // only with the once-a-second resend.
            sig = sig * 37 + d.quest(i) * 31L + d.progress(i) * 2L
                            + (d.done(i) ? 1 : 0);
        }
        int now = player.f_8924_.m_129921_();
        long[] last = DEVOTION_SENT.get(player.m_20148_());
        // Sends again when the signature changes or after 20 ticks.
        if (last != null && last[0] == sig && now - last[1] < 20L) return;

        DEVOTION_SENT.put(player.m_20148_(), new long[]{ sig, now });
        int n = Devotion.ROWS;
        int[] quest    = new int[n];
        int[] progress = new int[n];
        int[] left     = new int[n];
        int[] wait     = new int[n];
        for (int i = 0; i < n; i++) {
            quest[i]    = d.quest(i);
            progress[i] = d.progress(i);
            left[i]     = d.left(i);
            wait[i]     = d.waiting(i);
        }
        // handsTaken is sent, so the client sees zero while GOSPEL_TAKES_HANDS is off even if lost
        // hands are recorded.
        SlothNetwork.sendDevotion(player, new SlothNetwork.DevotionMsg(
            quest, progress, left, wait, handsTaken(d), Bounty.nameFor(player)));
    }

    /** Whether the mechanic a quest depends on is switched on in the config. */
    private static boolean doable(Devotion.Quest q) {
        // Quest kinds not listed stay allowed; devotion() installs this check as Devotion.allowed.
        return switch (q.kind()) {
            case PLANT_FINGER, FINGERS_ALIVE, WAKE_IN_HOST -> SlothConfig.FINGERS.get();
            case SWARM_TARGETS, SWARM_FISTS, COLOSSUS_TARGETS, COLOSSUS_HELD,
                 LEGION_KILL -> SlothConfig.MOVE_BARRAGE.get();
            case DISSECT, TEAR -> SlothConfig.MOVE_DISSECTION.get();
            case MARCH_KILL, TRAMPLE -> SlothConfig.MODE_MARCH.get();
            case ENDURE_FIT, BLEED -> SlothConfig.FITS.get();
            default -> true;
        };
    }

    private static Devotion devotion(ServerPlayer player) {
        return DEVOTIONS.computeIfAbsent(player.m_20148_(), u -> {
            Devotion d = new Devotion();
            // Each new Devotion gets doable as its allowed filter before the saved state is
            // restored.
            d.allowed = Moveset::doable;
            CompoundTag root = persisted(player).m_128469_(DEVOTION_TAG);
            // Only string entries are read, as the tag type 8 asks.
            ListTag pages = root.m_128437_("pages", 8);   // TAG_STRING
            String[] ids = new String[pages.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = pages.m_128778_(i);
            d.restore(ids, root.m_128465_("numbers"));
            return d;
        });
    }

    // ── The Mass ──────────────────────────────────────────────────────────────

    /** Enlarges the collision box of a player standing in the Mass. */
    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        // Runs only for players on the server side and only while Legs.inMass holds; otherwise the
        // size Forge computed stands.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!Legs.inMass(player)) return;

        // The box becomes 2.7 by 2.6 and the eye height is set to 1.62.
        event.setNewSize(EntityDimensions.m_20395_(2.7f, 2.6f));
        event.setNewEyeHeight(1.62f);
    }

    // ── Damage ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The multiplier is 1 + 0.15 * stageOf: stage 0 leaves damage unchanged, stage 3 gives
        // 1.45 times.
        if (!mad(player)) return;
        // Mad players take 15% more damage per stage.
        event.setAmount(event.getAmount() * (1.0f + 0.15f * stageOf(player)));
    }

    /**
     * On the Sane path, free hands cushion falls of more than three blocks,
     * and with two or more free the Spring catches the fall.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Falls of three blocks or less keep their normal damage.
        if (event.getDistance() <= 3.0f) return;

        // Only Sane-path Sloth carriers get the cushion; since mad() is already false for
        // non-Sloth players, isSloth excludes them here.
        if (!SlothAuthority.isSloth(player) || mad(player)) return;

        int free = Hands.available(player);
        // Spring.cushion receives the current multiplier and the count of free hands from
        // Hands.available.
        event.setDamageMultiplier(Spring.cushion(event.getDamageMultiplier(), free));

        // The catch comes on top of the cushion, not in place of it.
        if (free >= 2) SpringKey.catchFall(player);
    }

    // ── Commands — ops only.

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Every subcommand sits under /sloth test, gated by m_6761_(2) on the source; Brigadier
        // enforces the argument ranges (level 0 to 700, stage 0 to 3, cocoon 1 to 3, row 0 to 3,
        // count 0 to 32) before the handlers run.
        event.getDispatcher().register(
            Commands.m_82127_("sloth")
            .then(Commands.m_82127_("test").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("path")
                    .then(Commands.m_82127_("mad").executes(c -> path(c.getSource(), true)))
                    .then(Commands.m_82127_("sane").executes(c -> path(c.getSource(), false)))
                    .then(Commands.m_82127_("auto").executes(c -> path(c.getSource(), null))))
                .then(Commands.m_82127_("level")
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0, Meter.CAP))
                        .executes(c -> level(c.getSource(),
                            DoubleArgumentType.getDouble(c, "value")))))
                .then(Commands.m_82127_("stage")
                    .then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 3))
                        .executes(c -> stage(c.getSource(),
                            IntegerArgumentType.getInteger(c, "stage")))))
                .then(Commands.m_82127_("skip")
                    .executes(c -> skip(c.getSource())))
                // Plays the client transformation for a stage on its own.
                .then(Commands.m_82127_("cocoon")
                    .then(Commands.m_82129_("stage", IntegerArgumentType.integer(1, 3))
                        .executes(c -> cocoon(c.getSource(),
                            IntegerArgumentType.getInteger(c, "stage")))))
                .then(Commands.m_82127_("quests")
                    .then(Commands.m_82127_("list").executes(c -> status(c.getSource())))
                    .then(Commands.m_82127_("reset").executes(c -> questsReset(c.getSource())))
                    .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                Devotion.ALL.stream().map(Devotion.Quest::id), b))
                            .executes(c -> questGive(c.getSource(),
                                StringArgumentType.getString(c, "id")))))
                    // Give a quest and report its whole goal at once.
                    .then(Commands.m_82127_("do")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                Devotion.ALL.stream().map(Devotion.Quest::id), b))
                            .executes(c -> questDo(c.getSource(),
                                StringArgumentType.getString(c, "id")))))
                    .then(Commands.m_82127_("fail")
                        .then(Commands.m_82129_("row", IntegerArgumentType.integer(0, 3))
                            .executes(c -> questFail(c.getSource(),
                                IntegerArgumentType.getInteger(c, "row"))))))
                .then(Commands.m_82127_("hands")
                    .then(Commands.m_82127_("lost")
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 32))
                            .executes(c -> handsLost(c.getSource(),
                                IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.m_82127_("bounty")
                    .then(Commands.m_82127_("clear").executes(c -> bountyClear(c.getSource())))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(c -> bountyOn(c.getSource(),
                            EntityArgument.m_91474_(c, "target")))))
                .then(Commands.m_82127_("layout").executes(c -> layout(c.getSource()))))
        );
    }

    /**
     * Returns the player only on the Mad path; otherwise it sends an error naming the reason and
     * returns null, which every caller turns into a 0 result.
     */
    private static ServerPlayer madOrSay(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (mad(p)) return p;
        source.m_81352_(Component.m_237113_(SlothAuthority.isSloth(p)
            ? "You are on the Sane path: /sloth test path mad"
            : "You are not carrying Sloth."));
        return null;
    }

    /**
     * Also the last step of most test commands, so each one prints the state after its change.
     */
    private static int status(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();

        boolean madPath = mad(p);
        StringBuilder sb = new StringBuilder(
            "Sloth: " + (madPath ? "Mad" : "Sane") + " path, face " + stageOf(p));
        if (madPath) {
            Meter m = meter(p);
            sb.append(String.format(", level %.1f, pending %d (%.0f%%)",
                m.level(), m.pendingStage(), m.pendingProgress() * 100.0));

            Devotion d = devotion(p);
            for (int i = 0; i < Devotion.ROWS; i++) {
                // Rows with a negative quest index are empty and skipped.
                if (d.quest(i) < 0) continue;
                Devotion.Quest q = Devotion.ALL.get(d.quest(i));
                // Remaining time is shown in seconds as left / 20, so 1200 prints 60s.
                sb.append("\n  ").append(q.id()).append(' ')
                  .append(d.progress(i)).append('/').append(q.goal())
                  .append(d.done(i) ? " done" : " " + d.left(i) / 20 + "s left");
            }
            // Shows the raw lost count, not handsTaken, so GOSPEL_TAKES_HANDS does not hide it.
            sb.append("\n  hands taken: ").append(d.lostHands());
        }
        final String out = sb.toString();
        source.m_288197_(() -> Component.m_237113_(out), false);
        return 1;
    }

    /** Force the path for testing; null goes back to the automatic choice. */
    private static int path(CommandSourceStack source, Boolean madPath)
            throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        // The override matters only for players isSloth accepts, since mad() checks that first.
        if (madPath == null) FORCED_PATH.remove(p.m_20148_());
        else                 FORCED_PATH.put(p.m_20148_(), madPath);
        return status(source);
    }

    private static int level(CommandSourceStack source, double value)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;

        Meter m = meter(p);
        // Keeps the current stage; the next tick may still move it to match the face worn.
        m.restore(value, m.stage());
        return status(source);
    }

    /** Jump to a stage, putting on its face. */
    private static int stage(CommandSourceStack source, int stage)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;

        // Stage 0 sets level 0; otherwise the level jumps to that stage's entry in Meter.STAGE_AT,
        // so stage 2 uses STAGE_AT[1].
        meter(p).restore(stage == 0 ? 0.0 : Meter.STAGE_AT[stage - 1], stage);
        if (stage != 0) SlothNetwork.sendTransform(p, stage);
        // The face is swapped here too, so the next tick's stage check agrees with the meter.
        AuthData.swapVariant(p, Faces.faceFor(p, stage));
        SlothNetwork.sendWheel(p);
        return status(source);
    }

    private static int skip(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;

        // skipWait acts on the meter alone; status then shows the new pending state.
        meter(p).skipWait();
        return status(source);
    }

    /**
     * Plays the client transformation for a stage without touching the meter
     * or the face.
     */
    private static int cocoon(CommandSourceStack source, int stage)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        SlothNetwork.sendTransform(p, stage);
        return 1;
    }

    /** Resets the player's quests. */
    private static int questsReset(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        devotion(p).reset();
        // Forces a devotion resend so the client sees the cleared rows at once.
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    /** Requirement assignment; /sloth test quests give <order> */
    private static int questGive(CommandSourceStack source, String id)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        int index = Devotion.indexOf(id);
        if (index < 0) { source.m_81352_(Component.m_237113_("No such order: " + id)); return 0; }

        devotion(p).give(index);
        // Forces a devotion resend so the new row shows at once.
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    /**
     * /sloth test quests do <order> — assign the order, then report progress
     * of its kind equal to its goal.
     */
    private static int questDo(CommandSourceStack source, String id)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        int index = Devotion.indexOf(id);
        if (index < 0) { source.m_81352_(Component.m_237113_("No such order: " + id)); return 0; }

        Devotion.Quest q = Devotion.ALL.get(index);
        devotion(p).give(index);
        // report() both credits the goal and settles, so the quest finishes within this call when
        // the player passes report's gates.
        report(p, q.kind(), q.goal());
        return status(source);
    }

    /** Fails the quest in the given row and settles the outcome. */
    private static int questFail(CommandSourceStack source, int row)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        // Stage 0 is passed as 1, as in the tick.
        devotion(p).failRow(row, Math.max(1, stageOf(p)), RANDOM);
        // Settled at once so the penalty lands before status prints.
        settle(p, devotion(p));
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    /** Sets the number of hands the Gospel has taken. */
    private static int handsLost(CommandSourceStack source, int count)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        devotion(p).setLost(count);
        // Runs after setLost so the new count is applied to hands already out.
        Hands.tooManyOut(p);
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    private static int bountyOn(CommandSourceStack source, ServerPlayer target)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        // start returning false only adds an error; the resend and status still follow.
        if (!Bounty.start(p, devotion(p), target)) {
            source.m_81352_(Component.m_237113_("The Gospel names nobody."));
        }
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    private static int bountyClear(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = madOrSay(source);
        if (p == null) return 0;
        Bounty.cancel(p, devotion(p));
        DEVOTION_SENT.remove(p.m_20148_());
        return status(source);
    }

    /** Lists the hands that are out and the distance between the closest two. */
    private static int layout(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        StringBuilder sb = new StringBuilder("Hands out:");
        // Stays at MAX_VALUE unless at least two hands are out, which leaves out the closest-two
        // line.
        double nearest = Double.MAX_VALUE;
        Hands.Hand[] hands = Hands.of(p);
        for (int i = 0; i < hands.length; i++) {
            // Hands in state 0 are skipped both as entries and as pair partners.
            if (hands[i].state == Hands.IDLE) continue;
            // Coordinates are printed relative to the player's position.
            sb.append(String.format("%n  %d state %d size %.1f at %.1f %.1f %.1f%s",
                i, hands[i].state, hands[i].size,
                hands[i].pos.f_82479_ - p.m_20185_(),
                hands[i].pos.f_82480_ - p.m_20186_(),
                hands[i].pos.f_82481_ - p.m_20189_(),
                hands[i].job == null ? "" : " job"));
            // Each pair is measured once because j starts after i.
            for (int j = i + 1; j < hands.length; j++) {
                if (hands[j].state == Hands.IDLE) continue;
                nearest = Math.min(nearest, hands[i].pos.m_82554_(hands[j].pos));
            }
        }
        if (nearest < Double.MAX_VALUE) {
            sb.append(String.format("%nclosest two: %.2f blocks", nearest));
        }
        final String out = sb.toString();
        source.m_288197_(() -> Component.m_237113_(out), false);
        return 1;
    }

    // ── Meter plumbing

    static boolean mad(ServerPlayer player) {
        // Only isSloth players can be mad; the test override comes next, then
        // Compatibility.isUnfit decides.
        if (!SlothAuthority.isSloth(player)) return false;

        Boolean forced = FORCED_PATH.get(player.m_20148_());
        if (forced != null) return forced;

        Authority sloth = AuthorityRegistry.get(SlothAuthority.SLOTH);
        return sloth != null && Compatibility.isUnfit(player, sloth);
    }

    /**
     * Test override set by /sloth test path: true forces Mad, false forces Sane.
     */
    private static final Map<UUID, Boolean> FORCED_PATH = new HashMap<>();

    private static Meter meter(ServerPlayer player) {
        // Built once per session; later calls return the cached meter without reading saved data
        // again.
        return METERS.computeIfAbsent(player.m_20148_(), u -> {
            Meter m = new Meter();
            CompoundTag d = data(player);
            // Restore the saved level at the stage of the face being worn.
            m.restore(d.m_128459_("level"), stageOf(player));
            return m;
        });
    }

    /** The PlayerPersisted compound of the player's Forge data, created when missing. */
    private static CompoundTag persisted(Player player) {
        CompoundTag forge = player.getPersistentData();
        // Putting the compound back keeps a newly created one attached to the Forge data.
        CompoundTag root = forge.m_128469_("PlayerPersisted");
        forge.m_128365_("PlayerPersisted", root);
        return root;
    }

    private static CompoundTag data(Player player) {
        CompoundTag root = persisted(player);
        // Same pattern as persisted(), for the SlothMeter compound inside it.
        CompoundTag data = root.m_128469_(TAG);
        root.m_128365_(TAG, data);
        return data;
    }

    /** Removes the saved meter and quests. */
    private static void clear(Player player) {
        CompoundTag forge = player.getPersistentData();
        // Returns early so clearing never creates an empty PlayerPersisted compound.
        if (!forge.m_128441_("PlayerPersisted")) return;

        CompoundTag root = forge.m_128469_("PlayerPersisted");
        if (root.m_128441_(TAG))   root.m_128473_(TAG);
        if (root.m_128441_(DEVOTION_TAG)) root.m_128473_(DEVOTION_TAG);
    }

    private static void say(ServerPlayer player, String key) {
        // All meter and quest messages go through AutoLogs.chat in dark purple italics.
        AutoLogs.chat(player, Component.m_237115_(key)
            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
