/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an item that places a block.
 */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(String id, Block block) {
        super(id, 0);
        this.block = block;
    }

    public Block m_40614_() { return block; }
}
