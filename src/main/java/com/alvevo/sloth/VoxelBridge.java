/*
 * Translates the mod's ragdoll parts into voxel body parts and forwards carving and pinning to the
 * voxel engine, acting only on players and player ragdoll entities. Every method looks the part up
 * through of() and ignores bodies of other types, so callers can pass any entity; carved() reports
 * which bodies qualify.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.voxel.LimbLoss;
import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Maps the mod's ragdoll parts onto the voxel body engine: tearing and
 * restoring parts on players, and pinning player ragdolls.
 */
public final class VoxelBridge {

    /**
     * One entry per part; a part without an entry gives null from of().
     */
    private static final Map<Ragdoll.Part, VoxelBodyPart> AS_VOXEL = new EnumMap<>(Ragdoll.Part.class);

    static {
        AS_VOXEL.put(Ragdoll.Part.TORSO, VoxelBodyPart.BODY);
        AS_VOXEL.put(Ragdoll.Part.HEAD, VoxelBodyPart.HEAD);
        AS_VOXEL.put(Ragdoll.Part.LEFT_ARM, VoxelBodyPart.LEFT_ARM);
        AS_VOXEL.put(Ragdoll.Part.RIGHT_ARM, VoxelBodyPart.RIGHT_ARM);
        AS_VOXEL.put(Ragdoll.Part.LEFT_LEG, VoxelBodyPart.LEFT_LEG);
        AS_VOXEL.put(Ragdoll.Part.RIGHT_LEG, VoxelBodyPart.RIGHT_LEG);
    }

    private VoxelBridge() {
    }

    public static VoxelBodyPart of(Ragdoll.Part part) {
        return AS_VOXEL.get(part);
    }

    // ── Carving: players and player ragdolls ─────────────────────────────

    /** Detaches the part from a player or a player ragdoll. */
    public static void tore(Entity body, Ragdoll.Part part, Vec3 handVelocity) {
        // Players and ragdolls go to separate detach overloads, and any other entity is left
        // untouched.
        if (body instanceof ServerPlayer player) {
            LimbLoss.detach(player, of(part), handVelocity);
        } else if (body instanceof PlayerRagdollEntity dummy) {
            LimbLoss.detach(dummy, of(part), handVelocity);
        }
    }

    /** Restores the part's shell, flesh and skeleton on a player. */
    public static void gave(Entity body, Ragdoll.Part part) {
        if (body instanceof ServerPlayer player) {
            VoxelBodyPart voxel = of(part);
            VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
            // Each layer is cleared and then ORed with its fresh mask, leaving it equal to that
            // mask; ragdolls are not restored here.
            state.shell(voxel).clear();
            state.shell(voxel).or(voxel.createFreshShellMask());
            state.flesh(voxel).clear();
            state.flesh(voxel).or(voxel.createFreshFleshMask());
            state.skeleton(voxel).clear();
            state.skeleton(voxel).or(voxel.skeletonMask());
            // Clients see the restored part only after this sync.
            VoxelDamageManager.syncTrackingAndSelf(player, player.m_20148_());
        }
    }

    public static void whole(Entity body) {
        if (body instanceof ServerPlayer player) {
            // Resets every part at once and then syncs, unlike gave(), which restores one part.
            VoxelDamageManager.resetServerState(player.m_20148_());
            VoxelDamageManager.syncTrackingAndSelf(player, player.m_20148_());
        }
    }

    // ── Holding: pins on player ragdolls ─────────────────────────────────

    public static void hold(Entity body, Ragdoll.Part part, Vec3 at) {
        // Pins apply only to player ragdolls; a live player is ignored.
        if (body instanceof PlayerRagdollEntity dummy) {
            ServerRagdollManager.pin(dummy, of(part), at);
        }
    }

    public static void letGo(Entity body) {
        if (body instanceof PlayerRagdollEntity dummy) {
            ServerRagdollManager.unpinAll(dummy);
        }
    }

    /** Whether the body can be carved: players and player ragdolls. */
    public static boolean carved(Entity body) {
        // Matches the two types that tore() acts on.
        return body instanceof ServerPlayer || body instanceof PlayerRagdollEntity;
    }
}
