/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: ploughing, a
 * body forcing its way through blocks up to a hardness while a source keeps it on.
 */
package com.alvevo.authcore.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Plough {
    /** Player -> source id -> the hardness that source ploughs through. */
    private static final Map<UUID, Map<String, Double>> ON = new ConcurrentHashMap<>();

    private Plough() {
    }

    /** Turns the source id's ploughing on at hardness, or off. */
    public static void on(ServerPlayer player, double hardness, boolean on, String id) {
        if (on) {
            ON.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>()).put(id, hardness);
        } else {
            Map<String, Double> sources = ON.get(player.m_20148_());
            if (sources != null) sources.remove(id);
        }
    }

    /** The player's footprint one block ahead, along the horizontal look. */
    public static AABB ahead(Player player) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        return player.m_20191_().m_82386_(flat.f_82479_, 0, flat.f_82481_);
    }

    /** Whether the block may be ploughed through: breakable and no harder than the highest hardness on. */
    public static boolean through(Player player, Level level, BlockPos pos, BlockState state) {
        Map<String, Double> sources = ON.get(player.m_20148_());
        if (sources == null || sources.isEmpty() || state.m_60795_()) return false;
        float hardness = state.m_60800_(level, pos);
        double most = sources.values().stream().mapToDouble(Double::doubleValue).max().orElse(-1);
        return hardness >= 0 && hardness <= most;
    }

    public static void forget(Player player) {
        ON.remove(player.m_20148_());
    }
}
