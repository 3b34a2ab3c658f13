/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a plain container with change listeners.
 */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private final List<Consumer<Container>> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    /** addListener */
    public void m_19164_(Consumer<Container> listener) { listeners.add(listener); }

    @Override
    public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    /** setChanged */
    public void m_6596_() {
        for (Consumer<Container> listener : listeners) listener.accept(this);
    }

    /** canAddItem: an empty slot or a stack of the same kind with room. */
    public boolean m_19183_(ItemStack stack) {
        for (ItemStack in : items) {
            if (in.m_41619_() || ItemStack.m_150942_(in, stack) && in.m_41613_() < in.m_41741_()) return true;
        }
        return false;
    }

    /** addItem: fills like stacks, then empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            ItemStack in = items.get(i);
            if (!in.m_41619_() && ItemStack.m_150942_(in, rest)) {
                int moved = Math.min(rest.m_41613_(), in.m_41741_() - in.m_41613_());
                in.m_41764_(in.m_41613_() + moved);
                rest.m_41774_(moved);
            }
        }
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, rest);
                rest = ItemStack.f_41583_;
            }
        }
        m_6596_();
        return rest;
    }
}
