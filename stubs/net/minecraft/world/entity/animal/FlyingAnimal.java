/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a marker the mod tests for.
 */
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
