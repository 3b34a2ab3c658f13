/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a mob; the stand-in's mobs stand still.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation m_21573_() { return navigation; }

    /** setTarget: the stand-in's mobs aim at nothing, so there is no target to keep. */
    public void m_6710_(LivingEntity target) { }

    @Override
    protected void m_8097_() {
    }
}
