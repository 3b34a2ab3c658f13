/*
 * Stand-in for Forge 1.20.1 (not served): a message's arrival, with its sender on the server.
 */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean handled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player, for a message that came to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the main thread, which is where the stand-in delivers every message. */
        public void enqueueWork(Runnable work) { work.run(); }

        public void setPacketHandled(boolean handled) { this.handled = handled; }

        public boolean handled() { return handled; }
    }
}
