/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a block's state; each block has one.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_204336_(TagKey<Block> tag) { return block.tags.contains(tag) || tag.equals(block.tool); }

    public boolean m_60795_() { return block.id.equals("minecraft:air"); }

    /** canBeReplaced */
    public boolean m_247087_() { return !block.solid; }

    public float m_60800_(Level level, BlockPos pos) { return block.hardness; }

    public boolean m_60834_() { return block.needsTool; }

    /** getDestroyProgress: the share of the block one tick of mining takes */
    public float m_60625_(Player player, Level level, BlockPos pos) {
        if (block.hardness < 0) return 0f;
        // Uses the held item's speed alone, without the efficiency, haste, water or airborne
        // factors Minecraft adds; stone (1.5) with a wooden pickaxe gives 2/1.5/30, about 0.044.
        float speed = player.m_21205_().m_41691_(this);
        boolean right = !block.needsTool || player.m_21205_().m_41735_(this);
        return speed / Math.max(block.hardness, 0.05f) / (right ? 30f : 100f);
    }

    public VoxelShape m_60812_(Level level, BlockPos pos) { return block.solid ? Shapes.m_83144_() : Shapes.m_83040_(); }

    public boolean m_60838_(Level level, BlockPos pos) { return block.solid; }

    public FluidState m_60819_() { return block instanceof LiquidBlock ? Fluids.WATER_STATE : Fluids.EMPTY_STATE; }

    public Vec3 m_60824_(Level level, BlockPos pos) { return Vec3.f_82478_; }

    public SoundType m_60827_() { return SoundType.STONE; }

    /** getMenuProvider: no block of the stand-in world has a menu */
    public MenuProvider m_60750_(Level level, BlockPos pos) { return null; }

    @Override
    public String toString() {
        return block.id;
    }
}
