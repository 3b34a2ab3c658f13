/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): bars and panes.
 */
package net.minecraft.world.level.block;

import java.util.Set;

public class IronBarsBlock extends Block {
    public IronBarsBlock(String id) {
        super(id, 5f, null, true, true, Set.of());
    }
}
