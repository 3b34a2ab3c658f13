/*
 * Stand-in for Forge 1.20.1 (not served): Forge's common tags the mod asks about; the stand-in
 * world has no ores.
 */
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
    private Tags() {
    }

    public static final class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> ORES =
                TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("forge", "ores"));

        private Blocks() {
        }
    }
}
