/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server's chunks; here only the chunk
 * map that knows who watches what.
 */
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        f_8325_ = new ChunkMap(level);
    }
}
