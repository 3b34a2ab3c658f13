/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a stack of items with its count, wear and
 * enchantments.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private int count;
    private int damage;
    /**
     * Enchantments sit in this map, not in the stack's NBT tag as in Minecraft, and m_150942_
     * compares only item, damage and these.
     */
    public final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { return this == f_41583_ || item == Items.f_41852_ || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41774_(int by) { count -= by; }

    public int m_41741_() { return item.maxStack(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public float m_41691_(BlockState state) { return item.speedOn(state); }

    public boolean m_41735_(BlockState state) { return item.digs(state); }

    public boolean m_41763_() { return item.maxDamage() > 0; }

    public int m_41776_() { return item.maxDamage(); }

    public int m_41773_() { return damage; }

    public void setDamage(int damage) { this.damage = damage; }

    public boolean canPerformAction(ToolAction action) { return item.can(action); }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && a.damage == b.damage && Objects.equals(a.enchantments, b.enchantments);
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
