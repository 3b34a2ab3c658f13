/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a kind of menu, built on the client by its
 * factory when the server opens one.
 */
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    public T create(int id, Inventory inventory, FriendlyByteBuf extra) {
        return factory.create(id, inventory, extra);
    }
}
