/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a player on the server: its connection,
 * game mode, camera, menus, messages and teleports.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl f_8906_;
    private Entity camera = this;
    private int containerCounter;
    private int awaitingTeleport;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = server;
    }

    public void connect(Connection connection) {
        f_8906_ = new ServerGamePacketListenerImpl(connection, this);
        connection.player = this;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** setGameMode */
    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) return false;
        f_8941_.setMode(mode);
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        f_19794_ = mode == GameType.SPECTATOR;
        return true;
    }

    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false));
    }

    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, actionBar));
    }

    /** teleportTo, across levels */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        if (level != m_9236_()) {
            m_284548_().remove(this);
            level.m_7967_(this);
        }
        f_8906_.m_9774_(x, y, z, yaw, pitch);
    }

    public void m_9213_(Entity entity) { camera = entity == null ? this : entity; }

    public Entity m_8954_() { return camera; }

    public void m_5893_(MenuProvider provider) {
        if (f_36096_ != f_36095_) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return;
        f_36096_ = menu;
        f_8906_.m_9829_(new ClientboundOpenScreenPacket(menu, provider.m_5446_()));
    }

    /** The open menu is put away and the inventory menu is current again. */
    public void closeContainer() {
        f_36096_.m_6877_(this);
        int id = f_36096_.f_38840_;
        f_36096_ = f_36095_;
        f_8906_.f_9742_.sendToClient(() -> f_8906_.f_9742_.client.handleContainerClose(id));
    }

    /** teleportTo: here and on the client, which moves its own player. */
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        if (f_8906_ == null) return;
        awaitingTeleport++;
        f_8906_.m_9829_(new ClientboundPlayerPositionPacket(x, y, z));
    }

    /** The client has moved its player where the server put it. */
    public void teleportAcknowledged() {
        awaitingTeleport--;
    }

    /**
     * The client moved its player, as Minecraft's move packets tell: the position, and the fall it
     * ended; ignored, as Minecraft does, until the client has taken the server's last teleport.
     */
    public void clientMoved(double x, double y, double z, boolean onGround) {
        if (awaitingTeleport > 0) return;
        double dy = y - m_20186_();
        m_6034_(x, y, z);
        setOnGround(onGround);
        if (onGround) {
            if (f_19789_ > 0) landed(f_19789_);
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
    }

    /** The client moves this player; the server does not. */
    @Override
    protected void travel() {
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_9236_(), f_8924_.operator(m_36316_()) ? 4 : 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) closeContainer();
        f_36096_.m_38946_();
    }
}
