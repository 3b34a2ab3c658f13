/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the menu over a player's own inventory,
 * open whenever no other menu is.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) { return true; }
}
