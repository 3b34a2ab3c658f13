/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a damage type as its json declares it.
 */
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
