/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a menu's small integer values.
 */
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int which);

    void m_8050_(int which, int value);

    int m_6499_();
}
