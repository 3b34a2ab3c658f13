/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: a limp player
 * body (reauthcore:player_ragdoll), carved like a player and hung from pins, that falls when free.
 */
package com.alvevo.authcore.voxel.common.entity;

import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PlayerRagdollEntity extends Entity {
    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;

    public PlayerRagdollEntity(EntityType<? extends PlayerRagdollEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        Map<VoxelBodyPart, Vec3> pins = ServerRagdollManager.pins(this);
        if (pins.isEmpty()) {
            // Free: it falls and slides to a stop.
            Vec3 v = m_20184_();
            m_6478_(MoverType.SELF, v);
            v = m_20184_();
            double slide = m_20096_() ? 0.5 : DRAG;
            m_20334_(v.f_82479_ * slide, (v.f_82480_ - GRAVITY) * DRAG, v.f_82481_ * slide);
            return;
        }
        // Pinned: the feet go where the pins put the parts, on average.
        Vec3 sum = Vec3.f_82478_;
        for (Map.Entry<VoxelBodyPart, Vec3> pin : pins.entrySet()) {
            sum = sum.m_82549_(pin.getValue().m_82546_(pin.getKey().offset()));
        }
        Vec3 feet = sum.m_82490_(1.0 / pins.size());
        m_20256_(Vec3.f_82478_);
        m_6034_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        f_19789_ = 0;
    }

    @Override
    public void m_146870_() {
        super.m_146870_();
        ServerRagdollManager.unpinAll(this);
        VoxelDamageManager.forget(m_20148_());
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_8097_() {
    }
}
