/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the kind of a synched value.
 */
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
