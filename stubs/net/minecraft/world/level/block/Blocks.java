/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the blocks of the flat stand-in world and
 * the few the mod names; those are known here by their field only.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    public static final List<Block> ALL = new ArrayList<>();
    public static final Block AIR = add(new Block("minecraft:air", 0f, null, false, false, Set.of(BlockTags.f_278394_)));
    public static final Block STONE = add(new Block("minecraft:stone", 1.5f, BlockTags.MINEABLE_WITH_PICKAXE, true, true, Set.of()));
    public static final Block DIRT = add(new Block("minecraft:dirt", 0.5f, BlockTags.MINEABLE_WITH_SHOVEL, false, true, Set.of(BlockTags.f_144275_)));
    public static final Block GRASS_BLOCK = add(new Block("minecraft:grass_block", 0.6f, BlockTags.MINEABLE_WITH_SHOVEL, false, true, Set.of(BlockTags.f_144275_)));
    public static final Block BEDROCK = add(new Block("minecraft:bedrock", -1f, null, false, true, Set.of()));
    public static final Block f_50128_ = named("f_50128_");
    public static final Block f_50130_ = named("f_50130_");
    public static final Block f_50180_ = named("f_50180_");
    public static final Block f_50181_ = named("f_50181_");
    public static final Block f_50182_ = named("f_50182_");
    public static final Block f_50191_ = named("f_50191_");
    public static final Block f_50330_ = named("f_50330_");
    public static final Block f_50571_ = named("f_50571_");
    public static final Block f_50685_ = named("f_50685_");

    private Blocks() {
    }

    private static Block add(Block block) {
        ALL.add(block);
        return block;
    }

    /**
     * Each named block is a plain solid block of hardness 1 with no tool or tags, whatever its
     * Minecraft counterpart is.
     */
    private static Block named(String field) {
        return add(new Block("minecraft:" + field, 1f, null, false, true, Set.<TagKey<Block>>of()));
    }
}
