/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a chat or action bar line for the client.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSystemChat(this); }
}
