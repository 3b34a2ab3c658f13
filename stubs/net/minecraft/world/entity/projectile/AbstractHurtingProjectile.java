/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a fireball-like projectile, which does not
 * fall.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected float gravity() { return 0f; }
}
