/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the enchantments the mod asks about.
 */
package net.minecraft.world.item.enchantment;

public final class Enchantments {
    public static final Enchantment f_44985_ = new Enchantment("minecraft:silk_touch");

    private Enchantments() {
    }
}
