/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a ray's hit on a block, or its miss.
 */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final boolean miss;
    private final Direction side;
    private final BlockPos pos;

    public BlockHitResult(Vec3 location, Direction side, BlockPos pos, boolean miss) {
        super(location);
        this.side = side;
        this.pos = pos;
        this.miss = miss;
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }

    public BlockPos m_82425_() { return pos; }

    public Direction m_82434_() { return side; }
}
