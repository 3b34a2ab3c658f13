/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the layer that would draw the items in an
 * entity's hands; it draws nothing.
 */
package net.minecraft.client.renderer.entity.layers;

import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.client.SlothAnimation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> {
    public ItemInHandLayer() {
    }

    /** render */
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        ItemStack main = entity.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack off = entity.m_21120_(InteractionHand.OFF_HAND);
        ItemStack left = rightHanded ? off : main;
        ItemStack right = rightHanded ? main : off;
        // The real layer wraps these calls in a push and pop of the pose and scales down for young
        // models; the stub does neither.
        if (left.m_41619_() && right.m_41619_()) return;
        renderArmWithItem(entity, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, pose, buffers, light);
        renderArmWithItem(entity, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, pose, buffers, light);
    }

    /**
     * Past this check the stub draws nothing, whereas the real method skips empty stacks, poses to
     * the arm and renders the item.
     */
    protected void renderArmWithItem(LivingEntity holder, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                                     PoseStack pose, MultiBufferSource buffers, int light) {
        // The host applies no mixin, so this begins with what HideHeldItemMixin injects at its HEAD.
        if (SlothConfig.HIDE_HELD_ITEM.get() && SlothAnimation.posing(holder)) return;
    }
}
