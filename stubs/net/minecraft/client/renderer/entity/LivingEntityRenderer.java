/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): draws a living entity through its model,
 * posing the model and running the held-item layer each frame.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M f_115290_;
    private final ItemInHandLayer<T, M> heldItems = new ItemInHandLayer<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        f_115290_ = model;
    }

    /** getModel */
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14177_(Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw);
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float age = entity.f_19797_ + partialTick;
        // The walk state keeps no readable position here, so the limbs swing with age at the walk speed.
        float swingAmount = Math.min(entity.f_267362_.m_267731_(), 1f);
        f_115290_.m_6973_(entity, age, swingAmount, age, headYaw, pitch);
        heldItems.m_6494_(pose, buffers, light, entity, age, swingAmount, partialTick, age, headYaw, pitch);
    }
}
