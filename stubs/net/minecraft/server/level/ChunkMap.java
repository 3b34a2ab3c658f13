/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): which players see a chunk: those within
 * the view distance.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** getPlayers */
    public List<ServerPlayer> m_183262_(ChunkPos chunk, boolean onlyOnEdge) {
        int view = level.m_7654_().m_6846_().m_11312_();
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos at = p.m_146902_();
            if (Math.max(Math.abs(at.x() - chunk.x()), Math.abs(at.z() - chunk.z())) <= view) near.add(p);
        }
        return near;
    }
}
