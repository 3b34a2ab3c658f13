/*
 * Handles one player's body being taken over by another player. take moves the bearer onto the
 * victim's spot with the victim's skin, switches the victim to spectator and links them to the
 * bearer. It records the pair in HELD, keyed by the victim's UUID, and in persistent NBT so the
 * link survives a relog. The victim may start one struggle: input and the END-phase server tick
 * run a timed key-prompt meter, which ends in win (the bodies swap and the former bearer is
 * trapped) or lose (the LOST flag is set). The tick also handles a bearer who is not alive or is
 * offline, and the login and logout hooks rebuild entries and record where the bearer left.
 */
package com.alvevo.sloth;

import com.mojang.authlib.GameProfile;
import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.WornSkins;
import com.alvevo.authcore.divine.DivineData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class Possession {

    /**
     * clearNbt leaves this key alone and only restore removes it, so a lost body stays lost
     * through release and relog.
     */
    private static final String LOST = "SlothBodyLost";

    /**
     * These keys are written by take and win and read back by onLoggedIn to rebuild a Held entry
     * when HELD has none for the player.
     */
    private static final String TAKEN_BY = "SlothBodyTakenBy";
    private static final String USED = "SlothStruggleUsed";
    private static final String TRAPPED = "SlothTrapped";

    /**
     * Holds the name of the game mode the owner had before lockOut switched them to spectator;
     * giveModeBack reads it and removes it.
     */
    private static final String MODE_BEFORE = "SlothModeBefore";

    /**
     * The meter is kept within 0..100. It starts at START, gains HIT for a right key in time,
     * loses MISS for a wrong or expired key and loses DRAIN every running tick short of full.
     * From 35, one hit gives 44 and one miss gives 21.
     */
    static final float START = 35f;
    static final float HIT = 9f;
    static final float MISS = 14f;
    static final float DRAIN = 0.15f;

    /**
     * A prompt's window is max(LAST_WINDOW, FIRST_WINDOW - hits), so it shrinks by one per hit and
     * stops at 7 after seven hits; after 3 hits it is 11.
     */
    static final int FIRST_WINDOW = 14;
    static final int LAST_WINDOW = 7;

    /**
     * Both use the same units as the level time. GAP is the pause after a prompt resolves, and
     * READY_AFTER is how long after since the first struggle may start.
     */
    static final int GAP = 4;
    static final int READY_AFTER = 100;

    /**
     * The prompt key is drawn with this bound from the owner's random source; -1 means no prompt
     * is open.
     */
    public static final int KEYS = 5;

    /**
     * Kept in memory only, keyed by the owner's UUID; onLoggedIn rebuilds entries from NBT.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /**
     * Owners whose link ended while they were offline; their NBT and game mode are fixed at their
     * next login.
     */
    private static final Set<UUID> FREED_OFFLINE = new HashSet<>();

    /**
     * since gates READY_AFTER; used allows one struggle per link; ownerHasIt means the body was
     * given back while the bearer is offline; leftIn and leftAt hold the bearer's logout spot;
     * face is the profile a trapped owner wears when given back.
     */
    static final class Held {
        final UUID bearer;
        long since;
        boolean running;
        boolean used;
        boolean trapped;
        GameProfile face;
        boolean ownerHasIt;
        ServerLevel leftIn;
        Vec3 leftAt;
        boolean needsFace;
        float meter = START;
        int key = -1;
        long deadline;
        long nextPrompt;
        int hits;

        Held(UUID bearer, long since) {
            this.bearer = bearer;
            this.since = since;
        }
    }

    private Possession() {}

    /**
     * True for hosts with any AuthData entry, or with a divine id whose m_135815_ string contains
     * "sword_saint" or equals "saint".
     */
    public static boolean refuses(Player host) {
        if (!AuthData.all(host).isEmpty()) return true;
        for (ResourceLocation id : DivineData.ownedIds(host)) {
            if (id.m_135815_().contains("sword_saint") || id.m_135815_().equals("saint"))
                return true;
        }
        return false;
    }

    public static UUID bearerOf(Player owner) {
        Held held = HELD.get(owner.m_20148_());
        return held == null ? null : held.bearer;
    }

    /**
     * A linear scan that returns the first owner whose entry names this bearer, or null; if
     * several match, HashMap order decides.
     */
    public static UUID victimOf(Player bearer) {
        for (Map.Entry<UUID, Held> entry : HELD.entrySet()) {
            if (entry.getValue().bearer.equals(bearer.m_20148_()))
                return entry.getKey();
        }
        return null;
    }

    /**
     * This overwrites any existing entry for the victim. since is the victim's level time, so the
     * struggle opens READY_AFTER later.
     */
    static void take(ServerPlayer bearer, ServerPlayer victim) {
        Morph.clear(bearer);
        Held held = new Held(bearer.m_20148_(), victim.m_9236_().m_46467_());
        HELD.put(victim.m_20148_(), held);
        victim.getPersistentData().m_128362_(TAKEN_BY, bearer.m_20148_());
        moveInto(bearer, victim);
        lockOut(victim, bearer);
        victim.m_213846_(Component.m_237110_("reauthsloth.possession.taken",
                bearer.m_5446_()).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    private static void moveInto(ServerPlayer bearer, ServerPlayer owner) {
        bearer.m_8999_(owner.m_284548_(), owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                owner.m_146908_(), owner.m_146909_());
        // The copied value is floored at 1.
        bearer.m_21153_(Math.max(1f, owner.m_21223_()));
        bearer.m_20095_();
        bearer.f_19789_ = 0f;
        WornSkins.wear(bearer, owner.m_36316_());
    }

    /**
     * Saving only when the mode is not already spectator keeps the tick loop's repeated calls from
     * overwriting the saved mode with spectator.
     */
    private static void lockOut(ServerPlayer owner, ServerPlayer bearer) {
        if (owner.f_8941_.m_9290_() != GameType.SPECTATOR) {
            owner.getPersistentData().m_128359_(MODE_BEFORE, owner.f_8941_.m_9290_().m_46405_());
            owner.m_143403_(GameType.SPECTATOR);
        }
        owner.m_9213_(bearer);
    }

    /**
     * A negative key asks to start the struggle; any other key is a guess at the open prompt.
     */
    public static void input(ServerPlayer owner, int key) {
        Held held = HELD.get(owner.m_20148_());
        if (held == null || held.ownerHasIt) return;
        long now = owner.m_9236_().m_46467_();

        if (key < 0) {
            // A start is refused if a struggle was already used or is running, or if fewer than
            // READY_AFTER have passed since the link began. USED is also stored in NBT, so
            // relogging does not grant a second try.
            if (held.used || held.running || now - held.since < READY_AFTER) return;
            held.running = true;
            held.used = true;
            owner.getPersistentData().m_128379_(USED, true);
            // The tick loop opens the first prompt once now reaches nextPrompt.
            held.nextPrompt = now + 10;
            ServerPlayer bearer = owner.f_8924_.m_6846_().m_11259_(held.bearer);
            if (bearer != null)
                bearer.m_5661_(Component.m_237110_("reauthsloth.possession.struggle_bearer",
                        owner.m_5446_()).m_130940_(ChatFormatting.DARK_RED), true);
            send(owner, held);
            return;
        }

        // Presses while no prompt is open are ignored, so they cost nothing.
        if (!held.running || held.key < 0) return;
        if (key == held.key && now <= held.deadline) {
            held.meter = Math.min(100f, held.meter + HIT);
            held.hits++;
        } else {
            // A wrong key, or the right key after the deadline, both lose MISS.
            held.meter = Math.max(0f, held.meter - MISS);
        }
        // Either outcome closes the prompt and schedules the next one GAP later.
        held.key = -1;
        held.nextPrompt = now + GAP;
        send(owner, held);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || HELD.isEmpty()) return;
        MinecraftServer server = event.getServer();

        // The loop runs over a copy because win, release and the removals below change HELD
        // mid-loop.
        for (Map.Entry<UUID, Held> entry : new HashMap<>(HELD).entrySet()) {
            ServerPlayer owner = server.m_6846_().m_11259_(entry.getKey());
            Held held = entry.getValue();
            ServerPlayer bearer = server.m_6846_().m_11259_(held.bearer);

            // The bearer is online but m_6084_ is false. If the owner is offline, the entry is
            // dropped and they are queued for cleanup at login.
            if (bearer != null && !bearer.m_6084_()) {
                if (owner != null) release(owner, bearer);
                else {
                    HELD.remove(entry.getKey());
                    FREED_OFFLINE.add(entry.getKey());
                    WornSkins.clear(held.bearer);
                }
                continue;
            }
            // An offline owner keeps the entry untouched.
            if (owner == null) continue;

            // The bearer is offline: the owner gets the body back until the bearer returns.
            if (bearer == null) {
                if (!held.ownerHasIt) giveBackForNow(owner, held);
                continue;
            }

            // The bearer has returned: the link restarts from now, so READY_AFTER applies again,
            // and the bearer is placed on the owner's current spot. For a trapped pair, both skins
            // are cleared after moveInto applies one.
            if (held.ownerHasIt) {
                held.ownerHasIt = false;
                held.since = owner.m_9236_().m_46467_();
                moveInto(bearer, owner);
                if (held.trapped) {
                    WornSkins.clear(bearer.m_20148_());
                    WornSkins.clear(owner.m_20148_());
                }
                owner.m_213846_(Component.m_237110_("reauthsloth.possession.retaken",
                        bearer.m_5446_()).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }

            // A bearer whose worn skin was cleared at logout or lost at a restart wears it again.
            if (held.needsFace) {
                held.needsFace = false;
                if (!held.trapped) WornSkins.wear(bearer, owner.m_36316_());
            }

            // lockOut is reapplied whenever the owner is not spectating or not linked to this
            // bearer.
            if (owner.m_8954_() != bearer || !owner.m_5833_()) lockOut(owner, bearer);

            if (!held.running) {
                // While idle, status is sent every 20 of the owner's f_19797_ ticks.
                if (owner.f_19797_ % 20 == 0) send(owner, held);
                continue;
            }

            long now = owner.m_9236_().m_46467_();
            // With no input, a meter of 35 drains to 0 in about 234 ticks (35 / 0.15). A full meter
            // is not drained, so the win check below can see it.
            if (held.meter < 100f) held.meter = Math.max(0f, held.meter - DRAIN);

            // An expired prompt counts as a miss.
            if (held.key >= 0 && now > held.deadline) {
                held.meter = Math.max(0f, held.meter - MISS);
                held.key = -1;
                held.nextPrompt = now + GAP;
                send(owner, held);
            }

            // A win is checked before a loss, and a new prompt opens only when neither happens;
            // otherwise status is sent every 5 ticks.
            if (held.meter >= 100f) win(owner, bearer);
            else if (held.meter <= 0f) lose(owner, held);
            else if (held.key < 0 && now >= held.nextPrompt) {
                held.key = owner.m_217043_().m_188503_(KEYS);
                // With 4 hits at now 200, the deadline is 200 + max(7, 10) = 210.
                held.deadline = now + Math.max(LAST_WINDOW, FIRST_WINDOW - held.hits);
                send(owner, held);
            } else if (now % 5 == 0) {
                send(owner, held);
            }
        }
    }

    /**
     * running is cleared but used is kept, so a struggle cut short this way cannot be restarted.
     */
    private static void giveBackForNow(ServerPlayer owner, Held held) {
        held.ownerHasIt = true;
        held.running = false;
        held.key = -1;
        owner.m_9213_(owner);
        // The owner goes back to where the bearer logged out, when that spot is known.
        if (held.leftIn != null && held.leftAt != null) {
            owner.m_8999_(held.leftIn, held.leftAt.f_82479_, held.leftAt.f_82480_,
                    held.leftAt.f_82481_, owner.m_146908_(), owner.m_146909_());
        }
        if (!lost(owner)) giveModeBack(owner);
        if (held.trapped && held.face != null) WornSkins.wear(owner, held.face);
        // Every exit path sends this phase 0, key -1 message.
        SlothNetwork.sendStruggle(owner, 0, -1, 0, 0, 0);
        owner.m_213846_(Component.m_237115_("reauthsloth.possession.for_now")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * The owner takes the bearer's position and health, and the bearer's worn skin is cleared.
     */
    private static void win(ServerPlayer owner, ServerPlayer bearer) {
        HELD.remove(owner.m_20148_());
        clearNbt(owner);
        owner.m_9213_(owner);
        owner.m_8999_(bearer.m_284548_(), bearer.m_20185_(), bearer.m_20186_(), bearer.m_20189_(),
                bearer.m_146908_(), bearer.m_146909_());
        giveModeBack(owner);
        owner.m_21153_(Math.max(1f, bearer.m_21223_()));
        WornSkins.clear(bearer.m_20148_());
        SlothNetwork.sendStruggle(owner, 0, -1, 0, 0, 0);
        owner.m_213846_(Component.m_237115_("reauthsloth.possession.won").m_130940_(ChatFormatting.GOLD));
        bearer.m_213846_(Component.m_237110_("reauthsloth.possession.thrown_out",
                owner.m_5446_()).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));

        // When Fingers.vessels reports any vessel, m_6074_ is called on the bearer and no trap is
        // set.
        if (!Fingers.vessels(bearer).isEmpty()) {
            bearer.m_6074_();
            return;
        }

        // Otherwise the roles swap: the former bearer becomes a trapped owner whose used flag is
        // already true, so they can never struggle.
        Held trapped = new Held(owner.m_20148_(), owner.m_9236_().m_46467_());
        trapped.used = true;
        trapped.trapped = true;
        trapped.face = owner.m_36316_();
        HELD.put(bearer.m_20148_(), trapped);
        bearer.getPersistentData().m_128362_(TAKEN_BY, owner.m_20148_());
        bearer.getPersistentData().m_128379_(USED, true);
        bearer.getPersistentData().m_128379_(TRAPPED, true);
        lockOut(bearer, owner);
        send(bearer, trapped);
        bearer.m_213846_(Component.m_237110_("reauthsloth.possession.trapped",
                owner.m_5446_()).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /**
     * The entry stays in HELD, so the owner stays locked out; send now reports phase 3.
     */
    private static void lose(ServerPlayer owner, Held held) {
        held.running = false;
        held.key = -1;
        owner.getPersistentData().m_128379_(LOST, true);
        send(owner, held);
        owner.m_213846_(Component.m_237115_("reauthsloth.possession.lost")
                .m_130940_(ChatFormatting.DARK_RED));
    }

    /**
     * This ends the link. A lost owner returns before the mode reset and stays in spectator; an
     * owner whose bearer is not alive gets their mode back and then m_6074_.
     */
    private static void release(ServerPlayer owner, ServerPlayer bearer) {
        HELD.remove(owner.m_20148_());
        clearNbt(owner);
        if (bearer != null) WornSkins.clear(bearer.m_20148_());
        owner.m_9213_(owner);
        SlothNetwork.sendStruggle(owner, 0, -1, 0, 0, 0);
        if (lost(owner)) return;

        giveModeBack(owner);
        if (bearer != null && !bearer.m_6084_()) {
            owner.m_6074_();
            return;
        }
        if (bearer != null) {
            owner.m_8999_(bearer.m_284548_(), bearer.m_20185_(), bearer.m_20186_(), bearer.m_20189_(),
                    bearer.m_146908_(), bearer.m_146909_());
        }
        owner.m_213846_(Component.m_237115_("reauthsloth.possession.returned")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * A missing or unknown name gives SURVIVAL, and a saved spectator is also mapped to survival.
     */
    private static void giveModeBack(ServerPlayer owner) {
        CompoundTag tag = owner.getPersistentData();
        GameType before = GameType.m_46402_(tag.m_128461_(MODE_BEFORE), GameType.SURVIVAL);
        tag.m_128473_(MODE_BEFORE);
        owner.m_143403_(before == GameType.SPECTATOR ? GameType.SURVIVAL : before);
    }

    private static void clearNbt(Player owner) {
        owner.getPersistentData().m_128473_(TAKEN_BY);
        owner.getPersistentData().m_128473_(USED);
        owner.getPersistentData().m_128473_(TRAPPED);
    }

    public static boolean lost(Player owner) {
        return owner.getPersistentData().m_128471_(LOST);
    }

    /**
     * This clears the lost flag and any link whatever the state, but does not move the player.
     */
    public static void restore(ServerPlayer owner) {
        owner.getPersistentData().m_128473_(LOST);
        clearNbt(owner);
        Held held = HELD.remove(owner.m_20148_());
        if (held != null) WornSkins.clear(held.bearer);
        owner.m_9213_(owner);
        giveModeBack(owner);
        SlothNetwork.sendStruggle(owner, 0, -1, 0, 0, 0);
    }

    /**
     * Called with the bearer. An online owner is released; an offline one is dropped and queued
     * the same way the tick loop does.
     */
    static void leaving(ServerPlayer bearer) {
        UUID owner = victimOf(bearer);
        if (owner == null) return;
        ServerPlayer player = bearer.f_8924_.m_6846_().m_11259_(owner);
        if (player != null) release(player, bearer);
        else {
            HELD.remove(owner);
            FREED_OFFLINE.add(owner);
            WornSkins.clear(bearer.m_20148_());
        }
    }

    private static void send(ServerPlayer owner, Held held) {
        long now = owner.m_9236_().m_46467_();
        // Phases in order of precedence: trapped 4, running 2, lost 3, used 5, otherwise 1.
        int phase = held.trapped ? 4 : held.running ? 2 : lost(owner) ? 3 : held.used ? 5 : 1;
        // With a deadline of 110 at now 104, left is 6; it is 0 when no prompt is open.
        int left = held.key < 0 ? 0 : (int) Math.max(0, held.deadline - now);
        int window = Math.max(LAST_WINDOW, FIRST_WINDOW - held.hits);
        SlothNetwork.sendStruggle(owner, phase, held.key, left, window, Mth.m_14143_(held.meter));
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // This builds /auth body <player> restore, gated by m_6761_(2) on the source.
        event.getDispatcher().register(Commands.m_82127_("auth")
                .then(Commands.m_82127_("body").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("restore").executes(ctx -> {
                                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                    restore(player);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "Body given back to " + player.m_36316_().getName()), true);
                                    return 1;
                                })))));
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The mode is given back only if the player is not lost and passes the same m_5833_ check
        // the tick loop uses.
        if (FREED_OFFLINE.remove(player.m_20148_())) {
            clearNbt(player);
            if (!lost(player) && player.m_5833_()) giveModeBack(player);
        }

        // After a restart HELD is empty, so the entry is rebuilt from NBT. since is the login
        // time, the meter is START and no struggle is running.
        if (!HELD.containsKey(player.m_20148_()) && player.getPersistentData().m_128403_(TAKEN_BY)) {
            Held held = new Held(player.getPersistentData().m_128342_(TAKEN_BY), player.m_9236_().m_46467_());
            held.used = player.getPersistentData().m_128471_(USED);
            held.trapped = player.getPersistentData().m_128471_(TRAPPED);
            held.needsFace = true;
            HELD.put(player.m_20148_(), held);
        }

        // A lost player with no link is forced back into spectator.
        if (lost(player) && !HELD.containsKey(player.m_20148_()))
            player.m_143403_(GameType.SPECTATOR);

        Held held = HELD.get(player.m_20148_());
        if (held != null && !held.ownerHasIt) send(player, held);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This records where the bearer left for every entry they bear; the tick loop then gives
        // those owners their bodies back at that spot.
        for (Held held : HELD.values()) {
            if (held.bearer.equals(player.m_20148_())) {
                held.leftIn = player.m_284548_();
                held.leftAt = player.m_20182_();
                held.needsFace = true;
                WornSkins.clear(player.m_20148_());
            }
        }
    }
}
