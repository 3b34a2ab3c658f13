/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the head, body, arms and legs model, posed
 * with plain head turns and limb swings.
 */
package net.minecraft.client.model;

import com.alvevo.sloth.client.ClientDissection;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEGREES = (float) Math.PI / 180f;

    public final ModelPart f_102808_ = new ModelPart(0, 0, 0);
    public final ModelPart f_102809_ = new ModelPart(0, 0, 0);
    public final ModelPart f_102810_ = new ModelPart(0, 0, 0);
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_ = new ModelPart(-1.9f, 12, 0);
    public final ModelPart f_102814_ = new ModelPart(1.9f, 12, 0);

    public HumanoidModel() {
        this(2);
    }

    HumanoidModel(float armY) {
        f_102811_ = new ModelPart(-5, armY, 0);
        f_102812_ = new ModelPart(5, armY, 0);
    }

    /** setAllVisible: nothing is drawn, so the parts do not keep it. */
    public void m_8009_(boolean visible) {
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        float swing = limbSwing * 0.6662f;
        f_102808_.m_171327_(headPitch * DEGREES, netHeadYaw * DEGREES, 0);
        f_102810_.m_171327_(0, 0, 0);
        f_102811_.m_171327_((float) Math.cos(swing + Math.PI) * limbSwingAmount, 0, 0);
        f_102812_.m_171327_((float) Math.cos(swing) * limbSwingAmount, 0, 0);
        f_102813_.m_171327_((float) Math.cos(swing) * 1.4f * limbSwingAmount, 0, 0);
        f_102814_.m_171327_((float) Math.cos(swing + Math.PI) * 1.4f * limbSwingAmount, 0, 0);
        f_102809_.m_104315_(f_102808_);
        // The host applies no mixin, so setupAnim ends with what HumanoidModelMixin injects at its TAIL.
        ClientDissection.pose(entity, this, ageInTicks - entity.f_19797_);
    }
}
