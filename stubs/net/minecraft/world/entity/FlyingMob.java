/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a kind of mob the mod tests for.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlyingMob extends Mob {
    public FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
