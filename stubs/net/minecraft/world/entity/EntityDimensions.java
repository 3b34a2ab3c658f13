/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an entity's width and height.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        f_20377_ = width;
        f_20378_ = height;
    }

    /** scalable */
    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /** makeBoundingBox: centred on x and z, standing on y. */
    public AABB m_20393_(double x, double y, double z) {
        return new AABB(x - f_20377_ / 2, y, z - f_20377_ / 2, x + f_20377_ / 2, y + f_20378_, z + f_20377_ / 2);
    }
}
