/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an entity's body pose.
 */
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
