/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): how many particles the options allow.
 */
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
