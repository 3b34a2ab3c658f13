/*
 * Changes how humanoid entities are drawn when they have lost or twisted limbs. Before each
 * render, hideMissing writes scale values into the six matching model parts. After the render,
 * showAgain sets them all back to 1, so the two handlers must bracket the same entity's render.
 * Both look up limb state in ClientLimbs by the entity's m_19879_ value and skip entities with
 * nothing lost or twisted.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.AnimationPass;
import com.alvevo.sloth.Ragdoll;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Limb rendering for humanoid models: lost limbs are hidden by scaling their
 * model part to zero, twisted limbs are drawn mirrored through a negative
 * scale on X and Z. Visual only.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class LimbRenderer {
    private LimbRenderer() {}

    /**
     * Before the entity renders: apply the synced limb state to the model's
     * part scales.
     */
    @SubscribeEvent
    public static void hideMissing(RenderLivingEvent.Pre<?, ?> event) {
        if (AnimationPass.firstPerson()) return;
        var entity = event.getEntity();
        boolean any = ClientLimbs.anyLost(entity.m_19879_())
                || ClientLimbs.anyTwisted(entity.m_19879_());
        if (!any) return;
        var model = event.getRenderer().m_7200_();
        if (!(model instanceof HumanoidModel<?> humanoid)) return;
        for (var part : Ragdoll.Part.values()) {
            var piece = pieceFor(humanoid, part);
            if (piece == null) continue;
            // Every part is first reset to 1, so a part that is neither lost nor twisted is drawn
            // normally even if the shared model still holds scales from an earlier entity.
            piece.f_233553_ = 1.0f;
            piece.f_233554_ = 1.0f;
            piece.f_233555_ = 1.0f;
            // Lost is checked before twisted, so a part that is both is hidden, not mirrored.
            if (ClientLimbs.hasLost(entity.m_19879_(), part)) {
                piece.f_233553_ = 0.0f;
                piece.f_233554_ = 0.0f;
                piece.f_233555_ = 0.0f;
            } else if (ClientLimbs.isTwisted(entity.m_19879_(), part)) {
                // Only the first and third scale fields go negative while the middle one stays 1,
                // so (1,1,1) becomes (-1,1,-1).
                piece.f_233553_ = -1.0f;
                piece.f_233555_ = -1.0f;
            }
        }
    }

    /**
     * The model is shared by every entity its renderer draws, so the part
     * scales are reset right after this entity has been rendered.
     */
    @SubscribeEvent
    public static void showAgain(RenderLivingEvent.Post<?, ?> event) {
        var entity = event.getEntity();
        boolean any = ClientLimbs.anyLost(entity.m_19879_())
                || ClientLimbs.anyTwisted(entity.m_19879_());
        // This is the same test as in hideMissing, so an entity whose scales were never changed is
        // left untouched.
        if (!any) return;
        var model = event.getRenderer().m_7200_();
        if (!(model instanceof HumanoidModel<?> humanoid)) return;
        for (var part : Ragdoll.Part.values()) {
            var piece = pieceFor(humanoid, part);
            if (piece == null) continue;
            piece.f_233553_ = 1.0f;
            piece.f_233554_ = 1.0f;
            piece.f_233555_ = 1.0f;
        }
    }

    /** Maps a ragdoll part to the matching humanoid model part. */
    private static ModelPart pieceFor(
            HumanoidModel<?> model, Ragdoll.Part part) {
        // A switch expression with no default must cover every Part constant, so these six cases
        // are all of them.
        return switch (part) {
            case HEAD -> model.f_102808_;
            case TORSO -> model.f_102810_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }
}
