/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the arm a body favours.
 */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
