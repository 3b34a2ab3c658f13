/*
 * Stand-in for Forge 1.20.1 (not served): who a server message goes to.
 */
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(PacketDistributor::near);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(PacketDistributor::tracking);

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> what) {
        return new PacketTarget(() -> targets.apply(what.get()));
    }

    private static List<ServerPlayer> near(TargetPoint point) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : all()) {
            // A player exactly r away passes this test, since it uses <=, whereas vanilla's
            // PlayerList broadcast, which Forge's NEAR relies on, sends only when the distance is
            // strictly less than r.
            if (p != point.excluded() && p.m_9236_().m_46472_().equals(point.dimension())
                    && p.m_20238_(new net.minecraft.world.phys.Vec3(point.x(), point.y(), point.z())) <= point.r() * point.r()) {
                near.add(p);
            }
        }
        return near;
    }

    /** The players that see the entity (within view distance in its level), and the entity itself when a player. */
    private static List<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> watchers = new ArrayList<>();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return watchers;
        // Watchers here are the players whose view takes in the entity's chunk, not Forge's
        // entity-tracker set, which also depends on the entity's own tracking range.
        watchers.addAll(level.m_7726_().f_8325_.m_183262_(entity.m_146902_(), false));
        if (entity instanceof ServerPlayer self && !watchers.contains(self)) watchers.add(self);
        return watchers;
    }

    private static List<ServerPlayer> all() {
        return net.minecraft.network.Connection.server == null ? List.of() : net.minecraft.network.Connection.server.m_6846_().m_11314_();
    }

    public record TargetPoint(ServerPlayer excluded, double x, double y, double z, double r, ResourceKey<Level> dimension) {
        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dimension) {
            this(null, x, y, z, r, dimension);
        }
    }

    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
