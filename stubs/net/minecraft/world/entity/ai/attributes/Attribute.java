/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an attribute kind with its default and range.
 */
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue, double min, double max) {
}
