/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): container data held in an array, as the
 * client's copy of a menu keeps it.
 */
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int size) {
        values = new int[size];
    }

    @Override
    public int m_6413_(int which) { return values[which]; }

    @Override
    public void m_8050_(int which, int value) { values[which] = value; }

    @Override
    public int m_6499_() { return values.length; }
}
