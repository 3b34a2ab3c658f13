/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the server's
 * voxel state of each body by UUID, and its sync to the body's watchers.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.voxel.LimbLoss;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

public final class VoxelDamageManager {
    /** Server to client: a body's voxels; layers: shell, flesh, skeleton of each part in order, as long arrays. */
    public record VoxelMsg(UUID body, int entityId, List<long[]> layers) {
    }

    /** Client side: receives each VoxelMsg. */
    public static Consumer<VoxelMsg> onSync = m -> { };

    private static final Map<UUID, VoxelDamageState> SERVER = new ConcurrentHashMap<>();

    private VoxelDamageManager() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(VoxelMsg.class, (m, b) -> {
            b.m_130077_(m.body()).m_130130_(m.entityId()).m_130130_(m.layers().size());
            for (long[] layer : m.layers()) {
                b.m_130130_(layer.length);
                for (long word : layer) b.writeLong(word);
            }
        }, b -> {
            UUID body = b.m_130259_();
            int entityId = b.m_130242_();
            List<long[]> layers = new ArrayList<>();
            for (int n = b.m_130242_(); n > 0; n--) {
                long[] layer = new long[b.m_130242_()];
                for (int i = 0; i < layer.length; i++) layer[i] = b.readLong();
                layers.add(layer);
            }
            return new VoxelMsg(body, entityId, List.copyOf(layers));
        }, m -> onSync.accept(m));
        LimbLoss.registerMessages();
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
        VoxelDamageState state = serverState(body);
        List<long[]> layers = new ArrayList<>();
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            for (BitSet layer : new BitSet[] {state.shell(part), state.flesh(part), state.skeleton(part)}) {
                layers.add(layer.toLongArray());
            }
        }
        AuthNetwork.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new VoxelMsg(body, entity.m_19879_(), layers));
    }
}
