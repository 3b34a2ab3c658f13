/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the link between the integrated server and
 * its client, in one process: what one side sends waits in a queue until the other side's next
 * tick handles it.
 */
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Queue<Runnable> toClient = new ArrayDeque<>();
    private final Queue<Runnable> toServer = new ArrayDeque<>();
    /** The client's end in this process, and the running server, for the Forge channels. */
    public static Connection clientSide;
    public static MinecraftServer server;
    public ClientGamePacketListener client;
    public ServerPlayer player;

    public void sendToClient(Runnable delivery) { toClient.add(delivery); }

    public void sendToServer(Runnable delivery) { toServer.add(delivery); }

    public void deliverToClient() { drain(toClient); }

    public void deliverToServer() { drain(toServer); }

    private static void drain(Queue<Runnable> queue) {
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }
}
