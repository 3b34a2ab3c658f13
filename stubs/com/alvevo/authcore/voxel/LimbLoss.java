/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: tearing a part
 * off a voxel body (a player or a player ragdoll): the part's voxels are gone, and watching clients
 * are told so and which way the part flew.
 */
package com.alvevo.authcore.voxel;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class LimbLoss {
    /** Server to client: the part came off entityId, flying at vx, vy, vz blocks a tick. */
    public record DetachMsg(int entityId, VoxelBodyPart part, float vx, float vy, float vz) {
    }

    /** Client side: receives each DetachMsg. */
    public static Consumer<DetachMsg> onDetach = m -> { };

    private LimbLoss() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(DetachMsg.class,
                (m, b) -> b.m_130130_(m.entityId()).m_130130_(m.part().ordinal())
                        .writeFloat(m.vx()).writeFloat(m.vy()).writeFloat(m.vz()),
                b -> new DetachMsg(b.m_130242_(), VoxelBodyPart.values()[b.m_130242_()], b.readFloat(), b.readFloat(),
                        b.readFloat()),
                m -> onDetach.accept(m));
    }

    public static void detach(ServerPlayer player, VoxelBodyPart part, Vec3 velocity) {
        tear(player, part, velocity);
    }

    public static void detach(PlayerRagdollEntity ragdoll, VoxelBodyPart part, Vec3 velocity) {
        tear(ragdoll, part, velocity);
    }

    private static void tear(Entity body, VoxelBodyPart part, Vec3 velocity) {
        if (part == null) return;
        VoxelDamageManager.serverState(body.m_20148_()).remove(part);
        VoxelDamageManager.syncTrackingAndSelf(body, body.m_20148_());
        Vec3 v = velocity == null ? Vec3.f_82478_ : velocity;
        AuthNetwork.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> body),
                new DetachMsg(body.m_19879_(), part, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
    }
}
