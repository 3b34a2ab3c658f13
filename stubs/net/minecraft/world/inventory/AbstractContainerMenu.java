/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a menu: slots over containers, data
 * values, the carried stack, clicks, and the copy of the server's state sent to the client's menu.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> type;
    private final List<ContainerData> data = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    /** The client's copy of this menu, which broadcastChanges keeps in step. */
    public AbstractContainerMenu remote;

    protected AbstractContainerMenu(MenuType<?> type, int id) {
        this.type = type;
        f_38840_ = id;
    }

    public MenuType<?> type() { return type; }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData values) { data.add(values); }

    public abstract ItemStack m_7648_(Player player, int slot);

    public abstract boolean m_6875_(Player player);

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) { return false; }

    /** clicked: a plain click takes, puts, merges or swaps with the carried stack; a shift-click quick-moves. */
    public void m_150399_(int index, int button, ClickType type, Player player) {
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        if (type == ClickType.QUICK_MOVE) {
            m_7648_(player, index);
            return;
        }
        ItemStack in = slot.m_7993_();
        if (carried.m_41619_()) {
            carried = in;
            slot.m_5852_(ItemStack.f_41583_);
        } else if (in.m_41619_() && slot.m_5857_(carried)) {
            slot.m_5852_(carried);
            carried = ItemStack.f_41583_;
        } else if (ItemStack.m_150942_(in, carried) && in.m_41613_() + carried.m_41613_() <= in.m_41741_()) {
            in.m_41764_(in.m_41613_() + carried.m_41613_());
            slot.m_5852_(in);
            carried = ItemStack.f_41583_;
        } else if (slot.m_5857_(carried)) {
            slot.m_5852_(carried);
            carried = in;
        }
    }

    /** moveItemStackTo: into the slots from start to end, first filling like stacks, then empty ones. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean backwards) {
        int before = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(backwards ? end - 1 - n : start + n);
                ItemStack in = slot.m_7993_();
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int moved = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                    in.m_41764_(in.m_41613_() + moved);
                    stack.m_41774_(moved);
                    slot.m_5852_(in);
                } else if (pass == 1 && in.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41777_());
                    stack.m_41764_(0);
                }
            }
        }
        return stack.m_41613_() != before;
    }

    /** broadcastChanges: the client's menu gets copies of every slot and data value. */
    public void m_38946_() {
        if (remote == null) return;
        for (int i = 0; i < f_38839_.size() && i < remote.f_38839_.size(); i++) {
            remote.f_38839_.get(i).m_5852_(f_38839_.get(i).m_7993_().m_41777_());
        }
        for (int d = 0; d < data.size() && d < remote.data.size(); d++) {
            ContainerData from = data.get(d), to = remote.data.get(d);
            for (int k = 0; k < from.m_6499_(); k++) to.m_8050_(k, from.m_6413_(k));
        }
        remote.carried = carried.m_41777_();
    }

    /** removed: the carried stack goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_36054_(carried);
            carried = ItemStack.f_41583_;
        }
    }
}
