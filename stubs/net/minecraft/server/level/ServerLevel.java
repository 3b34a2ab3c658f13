/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server's level: it ticks its entities
 * and the clock, and finds entities by UUID and the players near a chunk.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunks = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunks; }

    public Entity m_8791_(UUID id) {
        for (Entity e : all()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : all()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    /** sendParticles: shown to every player; here only counted. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    public void remove(Entity entity) {
        entities.remove(entity.m_19879_());
    }

    /** One game tick: the clock, then every entity that is still there. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : all()) {
            if (e.m_213877_() || e.m_9236_() != this) continue;
            e.setOldPosAndRot();
            e.f_19797_++;
            e.m_8119_();
            if (e.f_19864_ && e instanceof ServerPlayer player) {
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            }
            e.f_19864_ = false;
        }
        entities.values().removeIf(e -> e.m_213877_() && !(e instanceof ServerPlayer));
    }
}
