/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the block tags the mod asks about, and the
 * mineable tags that tie blocks to tools.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only some of Minecraft's block tags are declared here.
 */
public final class BlockTags {
    public static final TagKey<Block> f_13032_ = tag("walls");
    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13039_ = tag("fences");
    public static final TagKey<Block> f_13041_ = tag("flowers");
    public static final TagKey<Block> f_13073_ = tag("crops");
    public static final TagKey<Block> f_13104_ = tag("wool");
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_144275_ = tag("dirt");
    public static final TagKey<Block> f_278394_ = tag("replaceable");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel");

    private BlockTags() {
    }

    private static TagKey<Block> tag(String name) {
        return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("minecraft", name));
    }
}
