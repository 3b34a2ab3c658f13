/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a fishing hook; nothing casts one here.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class FishingHook extends Projectile {
    protected FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }
}
