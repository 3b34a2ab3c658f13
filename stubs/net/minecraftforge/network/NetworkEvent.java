/*
 * Stand-in for Forge 1.20.1 (not served): a message's arrival, with its sender on the server.
 */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player, for a message that came to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the main thread, which is where the stand-in delivers every message. */
        public void enqueueWork(Runnable work) { work.run(); }

        /** Every message is handled where it arrives, so the flag is not kept. */
        public void setPacketHandled(boolean handled) { }
    }
}
