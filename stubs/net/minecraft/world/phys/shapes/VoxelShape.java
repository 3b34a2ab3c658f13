/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a shape, here one box or nothing.
 */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public record VoxelShape(AABB box) {
    public boolean m_83281_() { return box == null; }

    /** max along an axis */
    public double m_83297_(Direction.Axis axis) {
        return box == null ? Double.NEGATIVE_INFINITY : axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_);
    }
}
