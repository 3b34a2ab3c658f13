/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the server's
 * voxel state of each body by UUID. Its sync to the body's watchers sends nothing: the stand-in's
 * clients draw no voxels.
 */
package com.alvevo.authcore.voxel.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class VoxelDamageManager {
    private static final Map<UUID, VoxelDamageState> SERVER = new ConcurrentHashMap<>();

    private VoxelDamageManager() {
    }

    /** The body's live state, whole when it had none yet. */
    public static VoxelDamageState serverState(UUID body) {
        return SERVER.computeIfAbsent(body, k -> new VoxelDamageState());
    }

    /** Makes the body whole again. */
    public static void resetServerState(UUID body) {
        SERVER.put(body, new VoxelDamageState());
    }

    /** Forgets a body that is gone. */
    public static void forget(UUID body) {
        SERVER.remove(body);
    }

    /** Sends the body's state to everyone watching entity, and to entity itself when a player. */
    public static void syncTrackingAndSelf(Entity entity, UUID body) {
    }
}
