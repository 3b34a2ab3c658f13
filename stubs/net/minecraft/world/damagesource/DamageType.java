/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a damage type, known by its registry key alone.
 */
package net.minecraft.world.damagesource;

public final class DamageType {
}
