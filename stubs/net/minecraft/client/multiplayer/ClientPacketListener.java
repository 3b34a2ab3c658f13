/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client's handler of what the server
 * sends: chat and action bar lines, menus opening and closing, the player moved, entity motion.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        // Prints the line to standard output, where Minecraft adds it to the chat window or shows
        // it on the action bar.
        System.out.println((packet.overlay() ? "[actionbar] " : "[chat] ") + packet.content().getString());
    }

    // The client builds its copy of the menu, which the server's keeps in step, and opens its screen.
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.f_91074_;
        AbstractContainerMenu menu = packet.menu();
        AbstractContainerMenu copy = menu.type().create(menu.f_38840_, player.m_150109_(), new FriendlyByteBuf());
        menu.remote = copy;
        menu.m_38946_();
        player.f_36096_ = copy;
        MenuScreens.open(copy, packet.title());
    }

    @Override
    public void handleContainerClose(int containerId) {
        if (minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen && screen.m_6262_().f_38840_ == containerId) {
            minecraft.f_91074_.f_36096_ = minecraft.f_91074_.f_36095_;
            minecraft.m_91152_(null);
        }
    }

    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // Only the absolute position is applied, while Minecraft also handles the packet's
        // relative flags and rotation and answers with teleport confirmation packets.
        minecraft.f_91074_.m_6021_(packet.x(), packet.y(), packet.z());
        minecraft.f_91074_.m_183634_();
        minecraft.f_91072_.toServer(ServerPlayer::teleportAcknowledged);
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = minecraft.f_91073_.m_6815_(packet.id);
        if (entity != null) entity.m_20256_(packet.motion);
    }
}
