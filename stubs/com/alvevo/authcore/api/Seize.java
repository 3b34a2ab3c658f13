/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: whether a body
 * refuses to be seized (grabbed, implanted, ...) by a bearer.
 */
package com.alvevo.authcore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class Seize {
    private Seize() {
    }

    /** True for the bearer itself, a body no longer there, or a player in creative or spectator mode. */
    public static boolean refuses(Entity target, ServerPlayer by, String kind) {
        if (target == by || !target.m_6084_()) return true;
        return target instanceof Player player && (player.m_7500_() || player.m_5833_());
    }

    /** As refuses(target, by, kind); at, where the seizing happens, does not change the answer here. */
    public static boolean refuses(Entity target, ServerPlayer by, String kind, Vec3 at) {
        return refuses(target, by, kind);
    }
}
