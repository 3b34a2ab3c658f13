/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: visual effects
 * sent to clients: flying debris of broken blocks, and named effects. Clients hand them to hooks
 * (by default only logged), so only what the log names is sent.
 */
package com.alvevo.authcore.world;

import com.alvevo.authcore.AuthNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FxNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("reauthcore");

    /** Server to client: broken blocks flying from origin. */
    public record DebrisMsg(List<BlockPos> positions, Vec3 origin) {
    }

    /** Server to client: the effect called name at at. */
    public record NamedMsg(String name, Vec3 at) {
    }

    /** Client side: receives the effects. */
    public static Consumer<DebrisMsg> onDebris =
            m -> LOGGER.debug("debris: {} blocks at {}", m.positions().size(), m.origin());
    public static Consumer<NamedMsg> onNamed = m -> LOGGER.debug("effect {} at {}", m.name(), m.at());

    private FxNetwork() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(DebrisMsg.class, FxNetwork::write, FxNetwork::readDebris, m -> onDebris.accept(m));
        AuthNetwork.toClient(NamedMsg.class, (m, b) -> {
            b.m_130070_(m.name());
            writeVec(b, m.at());
        }, b -> new NamedMsg(b.m_130277_(), readVec(b)), m -> onNamed.accept(m));
    }

    /** Debris of the broken blocks (was: their states before) for every player within range of origin. */
    public static void sendDebris(ServerLevel level, List<BlockPos> positions, List<BlockState> was, Vec3 origin,
            double range, int style, Vec3 target, float speed, float spread, float size, int life, int delay,
            boolean burning) {
        DebrisMsg message = new DebrisMsg(List.copyOf(positions), origin);
        AuthNetwork.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                origin.f_82479_, origin.f_82480_, origin.f_82481_, range, level.m_46472_())), message);
    }

    /** The named effect, for this player alone. */
    public static void sendNamedTo(ServerPlayer player, String name, Vec3 at, float[] figures) {
        AuthNetwork.send(player, new NamedMsg(name, at));
    }

    private static void write(DebrisMsg m, FriendlyByteBuf b) {
        b.m_130130_(m.positions().size());
        for (BlockPos p : m.positions()) b.m_130064_(p);
        writeVec(b, m.origin());
    }

    private static DebrisMsg readDebris(FriendlyByteBuf b) {
        List<BlockPos> positions = new ArrayList<>();
        for (int n = b.m_130242_(); n > 0; n--) positions.add(b.m_130135_());
        return new DebrisMsg(List.copyOf(positions), readVec(b));
    }

    private static void writeVec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_).writeDouble(v.f_82480_).writeDouble(v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }
}
