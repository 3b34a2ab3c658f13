/*
 * Stand-in for Forge 1.20.1 (not served): opens menus and spawns entities for clients.
 */
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        player.m_5893_(provider);
    }

    /** getEntitySpawningPacket: the stand-in host's client copies every entity itself, so the packet carries nothing more. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return listener -> { };
    }
}
