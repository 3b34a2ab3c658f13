/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): something shot, with its owner; it flies
 * straight under gravity and hurts the first living thing it meets.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity m_19749_() { return owner; }

    public void m_5602_(Entity owner) { this.owner = owner; }

    protected abstract float damage();

    protected float gravity() { return 0.05f; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        for (LivingEntity hit : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82363_(m_20184_().f_82479_, m_20184_().f_82480_, m_20184_().f_82481_))) {
            if (hit == owner) continue;
            hit.m_6469_(m_269291_().m_269333_(owner == null ? this : owner), damage());
            m_146870_();
            return;
        }
        m_6478_(MoverType.SELF, m_20184_());
        // Minecraft's arrows stick where they land instead of vanishing as every projectile does
        // here.
        if (f_19862_ || f_19863_ || f_19797_ > 200) m_146870_();
        m_20334_(m_20184_().f_82479_ * 0.99, m_20184_().f_82480_ * 0.99 - gravity(), m_20184_().f_82481_ * 0.99);
    }

    @Override
    protected void m_8097_() {
    }
}
