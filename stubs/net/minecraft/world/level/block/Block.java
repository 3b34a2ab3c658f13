/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a block kind with its hardness, the tool
 * tag that mines it, its tags and its sound.
 */
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public final String id;
    public final float hardness;
    /** The mineable tag whose tools mine it at full speed, or null. */
    public final TagKey<Block> tool;
    public final boolean needsTool;
    public final boolean solid;
    public final Set<TagKey<Block>> tags;
    private final BlockState state = new BlockState(this);

    public Block(String id, float hardness, TagKey<Block> tool, boolean needsTool, boolean solid, Set<TagKey<Block>> tags) {
        this.id = id;
        this.hardness = hardness;
        this.tool = tool;
        this.needsTool = needsTool;
        this.solid = solid;
        this.tags = tags;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return state;
    }

    /** getExplosionResistance */
    public float m_7325_() {
        return hardness < 0 ? 3_600_000f : hardness * 3f;
    }

    /** getId: the state id the break-particle level event carries */
    public static int m_49956_(BlockState state) {
        return Blocks.ALL.indexOf(state.m_60734_());
    }

    @Override
    public String toString() {
        return id;
    }
}
