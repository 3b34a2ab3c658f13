/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): reads a stack's enchantments.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.enchantments.getOrDefault(enchantment, 0);
    }
}
