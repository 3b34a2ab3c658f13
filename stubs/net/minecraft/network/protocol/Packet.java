/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a vanilla packet, handled by the other
 * side's listener.
 */
package net.minecraft.network.protocol;

public interface Packet<T> {
    void m_5797_(T listener);
}
