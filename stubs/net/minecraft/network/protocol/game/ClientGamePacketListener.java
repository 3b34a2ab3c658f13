/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client's side of the vanilla packets
 * the stand-in host sends.
 */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(int containerId);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
