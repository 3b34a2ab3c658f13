/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: visual effects
 * sent to clients: flying debris of broken blocks, and named effects. Clients hand them to hooks
 * (by default only logged).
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FxNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("reauthcore");

    /** Server to client: broken blocks (ids by Block.m_49956_) flying from origin toward target. */
    public record DebrisMsg(List<BlockPos> positions, int[] blockIds, Vec3 origin, int style, Vec3 target,
            float speed, float spread, float size, int life, int delay, boolean burning) {
    }

    /** Server to client: the effect called name at at, with its figures. */
    public record NamedMsg(String name, Vec3 at, float[] figures) {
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
            b.m_130130_(m.figures().length);
            for (float f : m.figures()) b.writeFloat(f);
        }, b -> {
            String name = b.m_130277_();
            Vec3 at = readVec(b);
            float[] figures = new float[b.m_130242_()];
            for (int i = 0; i < figures.length; i++) figures[i] = b.readFloat();
            return new NamedMsg(name, at, figures);
        }, m -> onNamed.accept(m));
    }

    /** Debris of the broken blocks (was: their states before) for every player within range of origin. */
    public static void sendDebris(ServerLevel level, List<BlockPos> positions, List<BlockState> was, Vec3 origin,
            double range, int style, Vec3 target, float speed, float spread, float size, int life, int delay,
            boolean burning) {
        int[] ids = new int[was.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = Block.m_49956_(was.get(i));
        DebrisMsg message = new DebrisMsg(List.copyOf(positions), ids, origin, style, target, speed, spread, size, life,
                delay, burning);
        AuthNetwork.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                origin.f_82479_, origin.f_82480_, origin.f_82481_, range, level.m_46472_())), message);
    }

    /** The named effect, for this player alone. */
    public static void sendNamedTo(ServerPlayer player, String name, Vec3 at, float[] figures) {
        AuthNetwork.send(player, new NamedMsg(name, at, figures.clone()));
    }

    private static void write(DebrisMsg m, FriendlyByteBuf b) {
        b.m_130130_(m.positions().size());
        for (BlockPos p : m.positions()) b.m_130064_(p);
        b.m_130089_(m.blockIds());
        writeVec(b, m.origin());
        b.m_130130_(m.style());
        writeVec(b, m.target());
        b.writeFloat(m.speed()).writeFloat(m.spread()).writeFloat(m.size());
        b.m_130130_(m.life()).m_130130_(m.delay()).writeBoolean(m.burning());
    }

    private static DebrisMsg readDebris(FriendlyByteBuf b) {
        List<BlockPos> positions = new ArrayList<>();
        for (int n = b.m_130242_(); n > 0; n--) positions.add(b.m_130135_());
        int[] ids = b.m_130116_(4096);
        Vec3 origin = readVec(b);
        int style = b.m_130242_();
        Vec3 target = readVec(b);
        float speed = b.readFloat();
        float spread = b.readFloat();
        float size = b.readFloat();
        int life = b.m_130242_();
        int delay = b.m_130242_();
        return new DebrisMsg(List.copyOf(positions), ids, origin, style, target, speed, spread, size, life, delay,
                b.readBoolean());
    }

    private static void writeVec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_).writeDouble(v.f_82480_).writeDouble(v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }
}
