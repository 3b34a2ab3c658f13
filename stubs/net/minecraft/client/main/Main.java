/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the game's start. It loads the mods,
 * starts the integrated server with one operator player, Dev, and its client, then plays lines
 * typed on standard input (see the README); other players may join, with no client, and act by
 * "as" lines. With SLOTH_SMOKE set, it ticks on its own instead.
 */
package net.minecraft.client.main;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.client.Keybinds;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    public static final String NAME = "Dev";

    public final Minecraft client;
    public MinecraftServer server;
    public final Connection connection = new Connection();
    public ServerPlayer player;

    /** Loads the mods and starts the server and its client, with the player logged in. */
    public Main() {
        client = new Minecraft();
        ModLoader.loadMods(Dist.CLIENT);
        client.registerClient();
        server = new MinecraftServer(NAME);
        join(null);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Main game = new Main();
        if (System.getenv("SLOTH_SMOKE") != null) {
            while (true) game.tick();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                game.play(line.trim());
            } catch (RuntimeException bad) {
                System.out.println("[host] " + bad);
            }
        }
        System.exit(0);
    }

    public void join(ServerPlayer before) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(NAME.getBytes(StandardCharsets.UTF_8)), NAME);
        player = server.login(profile, connection, before);
        client.join(connection, player);
    }

    /** One server tick, then a client tick and a frame. */
    public void tick() {
        server.tick();
        client.tick();
        client.frame(0.5f);
    }

    /** One typed line, as a player acts. */
    public void play(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            if (!client.command(line)) server.m_129892_().m_230957_(player.m_20203_(), line);
            connection.deliverToClient();
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key" -> press(w, 2, down -> client.key(w[1], down));
            case "mouse" -> client.mouseMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "click" -> {
                int button = w[1].equals("left") ? 0 : w[1].equals("right") ? 1 : Integer.parseInt(w[1]);
                press(w, 2, down -> client.click(button, down));
            }
            case "scroll" -> client.scroll(Double.parseDouble(w[1]));
            case "look" -> client.look(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "tick" -> {
                for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) tick();
            }
            case "entities" -> entities(w.length > 1 ? Double.parseDouble(w[1]) : 16);
            case "respawn" -> {
                player = server.respawn(player);
                client.leave();
                client.join(connection, player);
            }
            case "join" -> {
                UUID id = UUID.nameUUIDFromBytes(w[1].getBytes(StandardCharsets.UTF_8));
                server.login(new GameProfile(id, w[1]), new Connection(), null);
            }
            case "as" -> as(server.m_6846_().byName(w[1]), w);
            case "relog" -> {
                ServerPlayer before = player;
                client.leave();
                server.logout(before);
                join(before);
            }
            default -> System.out.println("[host] unknown line: " + line);
        }
    }

    /**
     * "as name line": the line played by the joined player, who has no client here: what its own client would send,
     * on its own connection. It looks, presses authcore's slot keys and the sneak key, and attacks (left) or uses its
     * main hand on (right) the entity it looks at.
     */
    private void as(ServerPlayer other, String[] w) {
        if (other == null) throw new IllegalArgumentException("No player " + w[1]);
        Connection link = other.f_8906_.f_9742_;
        MultiPlayerGameMode mode = new MultiPlayerGameMode(link);
        mode.mode = other.f_8941_.m_9290_();
        switch (w[2]) {
            case "look" -> {
                float yaw = Float.parseFloat(w[3]), pitch = Float.parseFloat(w[4]);
                mode.toServer(p -> Minecraft.turn(p, yaw, pitch));
            }
            case "key" -> press(w, 4, down -> key(mode, link, w[3], down));
            case "click" -> {
                if (!(Minecraft.pick(other, other.m_9236_(), mode.m_105286_()) instanceof EntityHitResult hit)) return;
                int id = hit.m_82443_().m_19879_();
                boolean left = w[3].equals("left");
                mode.toServer(p -> {
                    if (left) Minecraft.attack(p, id);
                    else Minecraft.interact(p, InteractionHand.MAIN_HAND, id);
                });
            }
            default -> System.out.println("[host] unknown line for a joined player: " + w[2]);
        }
    }

    // A joined player's key: sneaking goes to its server player; a slot key goes through authcore's channel, sent
    // from its connection as its client's would be.
    private static void key(MultiPlayerGameMode mode, Connection link, String name, boolean down) {
        if (name.equals("key.sneak")) {
            mode.toServer(p -> p.m_20260_(down));
            return;
        }
        for (int i = 0; i < Keybinds.SLOTS.length; i++) {
            if (!Keybinds.SLOTS[i].m_90860_().equals(name)) continue;
            Connection own = Connection.clientSide;
            Connection.clientSide = link;
            AuthNetwork.sendSlot(i, down);
            Connection.clientSide = own;
            return;
        }
        throw new IllegalArgumentException("No key binding for a joined player: " + name);
    }

    // A press by the word at w[at]: "down", "up", or with no word a tap, down then up.
    private static void press(String[] w, int at, Consumer<Boolean> act) {
        boolean tap = w.length <= at;
        if (tap || w[at].equals("down")) act.accept(true);
        if (tap || w[at].equals("up")) act.accept(false);
    }

    private void entities(double radius) {
        for (Entity e : player.m_9236_().m_45933_(null, player.m_20191_().m_82400_(radius))) {
            String health = e instanceof LivingEntity living ? String.format(Locale.ROOT, " health %.1f", living.m_21223_()) : "";
            System.out.printf(Locale.ROOT, "[entity] %d %s %.2f %.2f %.2f%s%n", e.m_19879_(), EntityType.m_20613_(e.m_6095_()),
                    e.m_20185_(), e.m_20186_(), e.m_20189_(), health);
        }
    }
}
