/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): something that holds item slots.
 */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);
}
