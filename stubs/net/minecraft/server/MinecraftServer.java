/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the integrated server: one flat level, the
 * players, the commands, and the tick with Forge's ServerTickEvent around it; players log in and
 * out, and respawn after death.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final PlayerList players = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Commands commands = new Commands();
    private final String operator;
    private int tickCount;

    /** The server, with the name of its one operator, the integrated server's owner. */
    public MinecraftServer(String operator) {
        this.operator = operator;
        Connection.server = this;
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    public PlayerList m_6846_() { return players; }

    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }

    public ServerLevel overworld() { return overworld; }

    public Commands m_129892_() { return commands; }

    public int m_129921_() { return tickCount; }

    /** isPvpAllowed */
    public boolean m_129799_() { return true; }

    public boolean operator(GameProfile profile) { return profile.getName().equals(operator); }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerPlayer p : List.copyOf(players.m_11314_())) p.f_8906_.f_9742_.deliverToServer();
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }

    /** A player joins at the world's spawn, or, with saved data, where it left. */
    public ServerPlayer login(GameProfile profile, Connection connection, ServerPlayer before) {
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        player.connect(connection);
        if (before == null) {
            player.m_6021_(0.5, 64, 0.5);
        } else {
            player.setPersistentData(before.getPersistentData().m_6426_());
            player.m_6021_(before.m_20185_(), before.m_20186_(), before.m_20189_());
            player.m_143403_(before.f_8941_.m_9290_());
        }
        players.m_11314_().add(player);
        overworld.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        for (Entity e : overworld.all()) {
            if (e != player) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
        }
        return player;
    }

    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.m_11314_().remove(player);
        overworld.remove(player);
        player.m_146870_();
    }

    /** respawn: a new player at the spawn keeps only Forge's PlayerPersisted data, then Clone and Respawn events. */
    public ServerPlayer respawn(ServerPlayer dead) {
        players.m_11314_().remove(dead);
        overworld.remove(dead);
        ServerPlayer born = new ServerPlayer(this, overworld, dead.m_36316_());
        born.connect(dead.f_8906_.f_9742_);
        born.m_6021_(0.5, 64, 0.5);
        born.m_143403_(dead.f_8941_.m_9290_());
        if (dead.getPersistentData().m_128441_("PlayerPersisted")) {
            born.getPersistentData().m_128365_("PlayerPersisted", dead.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(born, dead, true));
        players.m_11314_().add(born);
        overworld.m_7967_(born);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(born));
        return born;
    }
}
