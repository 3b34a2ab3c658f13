package com.alvevo.sloth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipBlockStateContext;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lets players morphed into a warden hear game events nearby: each sound they can hear is sent
 * to them as a ping. */
public final class Sonar {
    private Sonar() {}

    /** Hearing range in blocks. */
    private static final double EARSHOT = 32.0;
    /** Radius, in blocks, of the area searched around a sound. */
    public static final int MAPS = 5;
    /** Minimum ticks between two pings for the same listener and source. */
    private static final int APART = 6;

    /**
     * Sends a ping to every warden-morphed player in earshot whose line to the sound is not
     * muffled. The ping names the room, the source entity, or both, each rate limited on its own.
     */
    public static void heard(ServerLevel level, GameEvent event, Vec3 where, Entity source) {
        for (ServerPlayer listener : level.players()) {
            if (!hears(listener)
                    || listener.position().distanceToSqr(where) > EARSHOT * EARSHOT
                    // Blocks that dampen vibrations, such as wool, keep the sound out.
                    || muffled(level, where, listener.getEyePosition())) {
                continue;
            }
            boolean room = ready(listener, level, -1);
            int body = source != null && source != listener && ready(listener, level, source.getId())
                    ? source.getId() : -1;
            if (!room && body < 0) continue;
            SlothNetwork.sendPing(listener, where, room, body);
        }
    }

    /**
     * Whether the player is morphed into a warden, the only form that hears these sounds.
     */
    private static boolean hears(ServerPlayer player) {
        return Morph.is(player) && Morph.typeOf(player) == net.minecraft.world.entity.EntityType.WARDEN;
    }

    /** Game time of the last ping, keyed by listener UUID and source id (-1 for the room). */
    private static final Map<String, Long> LAST = new HashMap<>();

    private static boolean ready(ServerPlayer listener, ServerLevel level, int source) {
        long now = level.getGameTime();
        String key = listener.getUUID() + "/" + source;
        Long last = LAST.get(key);
        if (last != null && now - last < APART) return false;
        if (LAST.size() > 512) {
            // A long session would grow this without bound, and sources are entity ids.
            LAST.values().removeIf(then -> now - then >= APART);
        }
        LAST.put(key, now);
        return true;
    }

    /** Drops every entry that belongs to this player. */
    public static void forget(ServerPlayer player) {
        String mine = player.getUUID() + "/";
        LAST.keySet().removeIf(key -> key.startsWith(mine));
    }

    private static boolean muffled(ServerLevel level, Vec3 from, Vec3 to) {
        return level.isBlockInLine(new ClipBlockStateContext(from, to,
                state -> state.is(BlockTags.DAMPENS_VIBRATIONS))).getType() == HitResult.Type.BLOCK;
    }

    /**
     * The non-air blocks within {@link #MAPS} blocks of the sound that have at least one face
     * touching air.
     */
    public static List<BlockPos> around(net.minecraft.world.level.BlockGetter world, Vec3 heard) {
        List<BlockPos> found = new ArrayList<>();
        BlockPos middle = BlockPos.containing(heard);
        for (BlockPos at : BlockPos.betweenClosed(
                middle.offset(-MAPS, -MAPS, -MAPS), middle.offset(MAPS, MAPS, MAPS))) {
            if (world.getBlockState(at).isAir()) continue;
            if (at.distToCenterSqr(heard) > MAPS * MAPS) continue;
            if (exposed(world, at)) found.add(at.immutable());
        }
        return found;
    }

    /** Whether any face of the block touches air. */
    private static boolean exposed(net.minecraft.world.level.BlockGetter world, BlockPos at) {
        for (net.minecraft.core.Direction face : net.minecraft.core.Direction.values()) {
            if (world.getBlockState(at.relative(face)).isAir()) return true;
        }
        return false;
    }

}
