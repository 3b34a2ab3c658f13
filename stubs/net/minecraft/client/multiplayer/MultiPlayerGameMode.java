/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client's game mode: the player's reach,
 * and what the player does to menus and the world, sent to the server player.
 */
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Connection connection;
    // The game mode, as the server last had it.
    public GameType mode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Connection connection) {
        this.connection = connection;
    }

    // Runs on the server, on its next tick, for this client's server player.
    public void toServer(Consumer<ServerPlayer> action) {
        connection.sendToServer(() -> {
            if (connection.player != null) action.accept(connection.player);
        });
    }

    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int button) {
        toServer(p -> {
            AbstractContainerMenu menu = p.f_36096_;
            if (menu.f_38840_ == containerId && menu.m_6366_(p, button)) menu.m_38946_();
        });
    }

    /** handleInventoryMouseClick */
    public void m_171799_(int containerId, int slot, int button, ClickType type, Player player) {
        toServer(p -> {
            AbstractContainerMenu menu = p.f_36096_;
            if (menu.f_38840_ != containerId) return;
            menu.m_150399_(slot, button, type, p);
            menu.m_38946_();
        });
    }

    // The open menu closes on the server.
    public void closeContainer() { toServer(ServerPlayer::closeContainer); }

    /** getPickRange */
    public float m_105286_() { return mode == GameType.CREATIVE ? 5.0F : 4.5F; }
}
