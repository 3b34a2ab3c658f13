/*
 * Mixin into the humanoid model that calls ClientDissection.pose once setupAnim has set the
 * model's angles, so a held or bent body is posed on top of them.
 */
package com.alvevo.sloth.mixin;

import com.alvevo.sloth.client.ClientDissection;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses a held or bent body after the model's own angles are set.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * TAIL runs after setupAnim's own angles; ageInTicks is the tick count plus the partial tick.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void reauthsloth$pose(LivingEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        ClientDissection.pose(entity, (HumanoidModel<?>) (Object) this, ageInTicks - entity.f_19797_);
    }
}
