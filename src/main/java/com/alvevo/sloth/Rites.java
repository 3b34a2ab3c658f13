/*
 * Runs a timed tremble for each player on the server. tremble starts it and sets the cooldown at
 * once. tick, called every server tick, counts it down, shoves the body back and forth during the
 * shake, holds it still in the pose, and tells the client which pose to show. TREMBLING holds the
 * ticks left and doubles as the trembling flag, TREMBLE_READY holds when the next start is
 * allowed, and forget clears both.
 */
package com.alvevo.sloth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Rites — My Mind Trembles.
 *
 * The tremble runs for 104 ticks: first the body is shoved forward and back in turns, then it is held still in the
 * tremble pose. Afterwards it is on a cooldown. The state runs on the server.
 */
public final class Rites {

    /** The tremble is a 50-tick shake, followed by 54 ticks held in the pose. */
    private static final int TREMBLE_BEFORE = 50;      // 2.5 s of shaking
    private static final int TREMBLE_POSE = 54;        // my_mind_trembles1 pose — 2.7 s
    /**
     * 50 plus 54 makes 104.
     */
    static final int TREMBLE_TICKS = TREMBLE_BEFORE + TREMBLE_POSE;

    // During the shake the body is pushed along its look, forward and back in turns, read off the game clock;
    // velocity is set every tick.
    private static final int LURCH_EVERY = 8;          // ticks per push (0.4 s)
    /**
     * Set as the horizontal speed outright on each shake tick, not added to it.
     */
    private static final double LURCH = 0.34;          // push speed, blocks/tick

    // Cooldown after the tremble ends.
    private static final int TREMBLE_COOLDOWN = 1200;  // ticks = 60 s

    // ticks remaining per player — still trembling while the count is up (server-authoritative).
    private static final Map<UUID, Integer> TREMBLING = new HashMap<>();
    /**
     * Game time from which a new tremble may start, keyed by UUID.
     */
    private static final Map<UUID, Long> TREMBLE_READY = new HashMap<>();

    private Rites() {}

    /**
     * Drop any tremble and cooldown held for a player.
     *
     * @param player the player to forget
     */
    public static void forget(ServerPlayer player) {
        TREMBLING.remove(player.m_20148_());
        TREMBLE_READY.remove(player.m_20148_());
    }

    /**
     * Is this player still trembling?
     *
     * @param player the player
     * @return true if still trembling
     */
    public static boolean trembling(ServerPlayer player) {
        return TREMBLING.containsKey(player.m_20148_());
    }

    /**
     * TREMBLE — start the tremble, unless it is on cooldown or already running.
     *
     * @param player the player
     * @return true if the tremble began
     */
    public static boolean tremble(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        Long ready = TREMBLE_READY.get(player.m_20148_());
        // Both refusals return false with no sound and no state change.
        if (ready != null && now < ready) return false;     // still on cooldown
        if (TREMBLING.containsKey(player.m_20148_())) return false;
        TREMBLING.put(player.m_20148_(), TREMBLE_TICKS);
        // Counted from the start: a start at 1000 stores 1000 + 50 + 54 + 1200 = 2304, so the 1200
        // ticks of rest follow the 104 of the tremble.
        TREMBLE_READY.put(player.m_20148_(), now + TREMBLE_BEFORE + TREMBLE_POSE + TREMBLE_COOLDOWN);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SlothSounds.MY_MIND_TREMBLES.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }
    /** Count a running tremble down; at zero the pose is cleared. Called from the server tick. */
    public static void tick(ServerPlayer player) {
        Integer left = TREMBLING.get(player.m_20148_());
        if (left == null) return;
        // Trace: the count starts at 104 and the first tick makes it 103. The shake runs while
        // left is 103 down to 55 (49 ticks), the pose holds from 54 down to 1, and at 0 the entry
        // goes and an empty pose is sent without touching velocity.
        if (--left <= 0) {
            TREMBLING.remove(player.m_20148_());
            SlothNetwork.sendPose(player, "");
            return;
        }
        TREMBLING.put(player.m_20148_(), left);

        // The held pose starts once the shake is over.
        if (left == TREMBLE_POSE) SlothNetwork.sendPose(player, "my_mind_trembles1");

        if (left > TREMBLE_POSE) {
            // The shake: pushed along the horizontal look, switching direction every LURCH_EVERY ticks.
            long phase = player.m_9236_().m_46467_() / LURCH_EVERY % 2L;
            Vec3 ahead = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
            // Looking almost straight up or down leaves nearly no horizontal part to normalise, so
            // a fixed (0, 0, 1) direction is used instead.
            ahead = ahead.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : ahead.m_82541_();
            Vec3 shove = ahead.m_82490_(phase == 0L ? LURCH : -LURCH);
            // The vertical speed is kept, so falling and jumping still act during the shake.
            player.m_20334_(shove.f_82479_, player.m_20184_().f_82480_, shove.f_82481_);
        } else {
            // The pose: held in place.
            player.m_20334_(0.0, player.m_20184_().f_82480_, 0.0);
            // A 4-tick effect at amplifier 9, renewed every pose tick, works together with the
            // zeroed horizontal speed to keep the player in place.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4, 9, false, false));
        }
        // Set on every tick that wrote velocity, in both branches.
        player.f_19864_ = true;
    }
}
