/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a fluid kind.
 */
package net.minecraft.world.level.material;

public class Fluid {
}
