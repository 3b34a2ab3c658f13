/*
 * Stand-in for Forge 1.20.1 (not served): the order in which listeners see an event, first to last.
 */
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
