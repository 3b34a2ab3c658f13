/*
 * Stand-in for Forge 1.20.1 (not served): an action a tool can perform.
 */
package net.minecraftforge.common;

public record ToolAction(String name) {
}
