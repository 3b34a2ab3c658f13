/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: pins that hold a
 * player ragdoll's parts at points in the world (a hand holding it); a pinned ragdoll hangs from its
 * pins instead of falling.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public final class ServerRagdollManager {
    private static final Map<UUID, Map<VoxelBodyPart, Vec3>> PINS = new ConcurrentHashMap<>();

    private ServerRagdollManager() {
    }

    /** Holds the ragdoll's part at at (replacing that part's earlier pin). */
    public static void pin(PlayerRagdollEntity ragdoll, VoxelBodyPart part, Vec3 at) {
        if (part == null || at == null) return;
        PINS.computeIfAbsent(ragdoll.m_20148_(), k -> new EnumMap<>(VoxelBodyPart.class)).put(part, at);
    }

    /** Lets every part of the ragdoll go. */
    public static void unpinAll(PlayerRagdollEntity ragdoll) {
        PINS.remove(ragdoll.m_20148_());
    }

    /** The ragdoll's pins now (empty when it hangs free). */
    public static Map<VoxelBodyPart, Vec3> pins(PlayerRagdollEntity ragdoll) {
        Map<VoxelBodyPart, Vec3> pins = PINS.get(ragdoll.m_20148_());
        return pins == null ? Map.of() : Map.copyOf(pins);
    }
}
