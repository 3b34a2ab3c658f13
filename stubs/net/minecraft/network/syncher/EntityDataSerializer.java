/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the kind of a synched value (the stand-in
 * keeps values untyped, so a kind holds nothing).
 */
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
}
