/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): water and lava.
 */
package net.minecraft.world.level.block;

import java.util.Set;

public class LiquidBlock extends Block {
    public LiquidBlock(String id) {
        super(id, 100f, null, false, false, Set.of());
    }
}
