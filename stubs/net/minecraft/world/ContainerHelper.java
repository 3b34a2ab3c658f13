/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): saves and loads a slot list as NBT.
 */
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** saveAllItems: the filled slots as an "Items" list of {Slot, id, Count, Damage}. */
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_()) continue;
            CompoundTag one = new CompoundTag();
            // Slot and Count are written as ints, and Damage sits beside them. Minecraft writes
            // Slot and Count as bytes and keeps damage inside the stack's tag, so saves from the
            // two do not match.
            one.m_128405_("Slot", i);
            one.m_128359_("id", stack.m_41720_().id);
            one.m_128405_("Count", stack.m_41613_());
            one.m_128405_("Damage", stack.m_41773_());
            list.add(one);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    /** loadAllItems */
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (Tag entry : list) {
            CompoundTag one = (CompoundTag) entry;
            int slot = one.m_128451_("Slot");
            Item item = Items.byId(one.m_128461_("id"));
            if (slot >= 0 && slot < items.size() && item != null) {
                ItemStack stack = new ItemStack(item, one.m_128451_("Count"));
                stack.setDamage(one.m_128451_("Damage"));
                items.set(slot, stack);
            }
        }
    }
}
