/*
 * The tool drawer's menu: the 27 drawer slots over the player's inventory, laid out as a chest of
 * three rows, and the three drawer flags read through its ContainerData. The server builds it over
 * the player's drawer and live flags; the client builds it empty and gets both synced. A click on a
 * flag's switch arrives as a menu button and hands the flag to Tools.toggle.
 */
package com.alvevo.sloth;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ToolsMenu extends AbstractContainerMenu {

    private final ContainerData flags;

    /** The client's copy, filled by the server's. */
    public ToolsMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(Tools.SIZE), new SimpleContainerData(3));
    }

    public ToolsMenu(int id, Inventory inventory, Container box, ContainerData flags) {
        super(SlothMod.TOOLS_MENU.get(), id);
        this.flags = flags;
        // Only tools go into the drawer.
        for (int i = 0; i < Tools.SIZE; i++) {
            m_38897_(new Slot(box, i, 8 + i % 9 * 18, 18 + i / 9 * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return Tools.isTool(stack);
                }
            });
        }
        for (int i = 0; i < 27; i++) {
            m_38897_(new Slot(inventory, 9 + i, 8 + i % 9 * 18, 85 + i / 9 * 18));
        }
        for (int i = 0; i < 9; i++) {
            m_38897_(new Slot(inventory, i, 8 + i * 18, 143));
        }
        m_38884_(flags);
    }

    /** Whether the flag (Tools.FASTEST, SILK or SWAP) is on. */
    public boolean flag(int which) {
        return flags.m_6413_(which) != 0;
    }

    @Override
    public boolean m_6366_(Player player, int which) {
        Tools.toggle((ServerPlayer) player, which);
        return true;
    }

    /** Shift-click: a drawer stack goes to the inventory, an inventory stack to the drawer. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack was = stack.m_41777_();
        boolean moved = index < Tools.SIZE
                ? m_38903_(stack, Tools.SIZE, f_38839_.size(), true)
                : m_38903_(stack, 0, Tools.SIZE, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return was;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_();
    }
}
