/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a blaze's small fireball.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SmallFireball extends AbstractHurtingProjectile {

    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20527_, level);
        m_5602_(shooter);
        m_20334_(dx, dy, dz);
    }

    @Override
    protected float damage() { return 5f; }
}
