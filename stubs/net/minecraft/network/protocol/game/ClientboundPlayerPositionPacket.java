/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server moved the client's player.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleMovePlayer(this); }
}
