/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an arrow.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.ALLOWED;
    private boolean crit;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** setCritArrow */
    public void m_36762_(boolean on) { crit = on; }

    /** getBaseDamage */
    public double m_36789_() { return 2.0; }

    /**
     * A crit adds a fixed 2 here; Minecraft adds a random bonus instead.
     */
    @Override
    protected float damage() { return (float) Math.ceil(m_20184_().m_82553_() * m_36789_()) + (crit ? 2 : 0); }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
