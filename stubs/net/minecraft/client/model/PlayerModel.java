/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the player model, whose sleeves, trousers
 * and jacket follow the limbs and body.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_ = new ModelPart(1.9f, 12, 0);
    public final ModelPart f_103377_ = new ModelPart(-1.9f, 12, 0);
    public final ModelPart f_103378_ = new ModelPart(0, 0, 0);

    /**
     * Parts get fixed pivots from the slim flag alone, while Minecraft's PlayerModel is instead
     * built from a baked root part.
     */
    public PlayerModel(boolean slim) {
        super(slim ? 2.5f : 2);
        f_103374_ = new ModelPart(5, slim ? 2.5f : 2, 0);
        f_103375_ = new ModelPart(-5, slim ? 2.5f : 2, 0);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103378_.m_104315_(f_102810_);
    }
}
