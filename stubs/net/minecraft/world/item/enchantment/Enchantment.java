/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an enchantment kind.
 */
package net.minecraft.world.item.enchantment;

public record Enchantment(String id) {
}
