/*
 * Cancels the vanilla render of one held item when the config option is on and SlothAnimation
 * reports the holder as posing. The vanilla layer is left as it is in every other case.
 */
package com.alvevo.sloth.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.client.SlothAnimation;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hide the item in the hand while the holder is posing, if the config asks for it */
@Mixin(ItemInHandLayer.class)
public abstract class HideHeldItemMixin {

    /**
     * Injected at the head and made cancellable, so cancelling skips the whole arm-with-item
     * render for this call, one arm at a time.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void reauthsloth$hideWhilePosing(LivingEntity holder, ItemStack stack, ItemDisplayContext context,
                                             HumanoidArm arm, PoseStack pose, MultiBufferSource buffers,
                                             int light, CallbackInfo callback) {
        // The config flag is checked first, so the posing check only runs when hiding is switched
        // on.
        if (SlothConfig.HIDE_HELD_ITEM.get() && SlothAnimation.posing(holder)) callback.cancel();
    }

}
