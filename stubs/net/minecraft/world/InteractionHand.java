/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the hand used.
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
