/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a menu provider from a constructor and a
 * title.
 */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class SimpleMenuProvider implements MenuProvider {
    private final Constructor menu;
    private final Component title;

    public SimpleMenuProvider(Constructor menu, Component title) {
        this.menu = menu;
        this.title = title;
    }

    @Override
    public Component m_5446_() { return title; }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return menu.createMenu(id, inventory, player);
    }

    /**
     * Minecraft calls this interface MenuConstructor and keeps it in its own file.
     */
    @FunctionalInterface
    public interface Constructor {
        AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
    }
}
