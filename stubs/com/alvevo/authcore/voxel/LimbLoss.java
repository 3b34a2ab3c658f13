/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: tearing a part
 * off a voxel body (a player or a player ragdoll): the part's voxels are gone. Watching clients are
 * not told: the stand-in's clients draw no voxels.
 */
package com.alvevo.authcore.voxel;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LimbLoss {
    private LimbLoss() {
    }

    public static void detach(ServerPlayer player, VoxelBodyPart part, Vec3 velocity) {
        tear(player, part);
    }

    public static void detach(PlayerRagdollEntity ragdoll, VoxelBodyPart part, Vec3 velocity) {
        tear(ragdoll, part);
    }

    private static void tear(Entity body, VoxelBodyPart part) {
        if (part != null) VoxelDamageManager.serverState(body.m_20148_()).remove(part);
    }
}
