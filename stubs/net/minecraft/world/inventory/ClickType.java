/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): how a slot was clicked.
 */
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE
}
