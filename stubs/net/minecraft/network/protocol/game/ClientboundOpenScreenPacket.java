/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server opened a menu; the client
 * builds its own copy from the menu type and opens its screen.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record ClientboundOpenScreenPacket(AbstractContainerMenu menu, Component title) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleOpenScreen(this); }
}
