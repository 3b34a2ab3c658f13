/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a 16 by 16 column of the world.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
