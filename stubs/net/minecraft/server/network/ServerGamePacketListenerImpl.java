/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server's end of a player's connection.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        f_9742_ = connection;
        this.player = player;
    }

    /** send */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        // Here the packet is handed straight to the connection's client object, and it is dropped
        // when no client is set. Minecraft encodes packets and sends them over the network.
        f_9742_.sendToClient(() -> {
            if (f_9742_.client != null) ((Packet<ClientGamePacketListener>) packet).m_5797_(f_9742_.client);
        });
    }

    /** teleport */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        player.m_6021_(x, y, z);
        player.m_146922_(yaw);
        player.m_146926_(pitch);
    }
}
