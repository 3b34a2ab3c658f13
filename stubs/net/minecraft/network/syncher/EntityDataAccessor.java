/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the key of one synched value.
 */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
