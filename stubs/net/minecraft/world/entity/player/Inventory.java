/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a player's 36 slots and the selected
 * hotbar slot.
 */
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public int f_35977_;

    public int m_6643_() { return f_35974_.size(); }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < f_35974_.size() ? f_35974_.get(slot) : ItemStack.f_41583_; }

    @Override
    public void m_6836_(int slot, ItemStack stack) { f_35974_.set(slot, stack); }

    public ItemStack m_36056_() { return m_8020_(f_35977_); }

    /** add: into a like stack with room, else the first empty slot; false when it does not fit. */
    public boolean m_36054_(ItemStack stack) {
        for (ItemStack in : f_35974_) {
            if (!in.m_41619_() && ItemStack.m_150942_(in, stack) && in.m_41613_() + stack.m_41613_() <= in.m_41741_()) {
                in.m_41764_(in.m_41613_() + stack.m_41613_());
                stack.m_41764_(0);
                return true;
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }
}
