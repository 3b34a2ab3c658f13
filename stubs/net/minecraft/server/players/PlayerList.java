/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the players online.
 */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Online players; view distance fixed at ten, unlike Minecraft's configurable one.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer byName(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equals(name)) return p;
        return null;
    }

    /** getViewDistance, in chunks */
    public int m_11312_() { return 10; }
}
