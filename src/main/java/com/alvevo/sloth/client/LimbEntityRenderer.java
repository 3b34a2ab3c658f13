/*
 * Draws a LimbEntity by borrowing one part of the humanoid model for the mob type it came from.
 * modelFor() finds the model, and m_7392_ poses the part for the limb and draws it whole or, once
 * LimbDecay.going() holds, captures it into the shared BOX and redraws it as voxels. Dummy
 * entities, one per type, are built on demand and cached so model and texture can be looked up
 * through the usual renderer; forget() empties that cache.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.client.FastTris;
import com.alvevo.sloth.Ragdoll;
import com.alvevo.sloth.entity.LimbEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Renders a severed limb as the matching part of its source mob's humanoid model, with that mob's texture.
 * Once decay starts, the part is drawn voxel by voxel: see {@link LimbDecay}.
 */
public class LimbEntityRenderer extends EntityRenderer<LimbEntity> {
    /**
     * Null is cached too, for types that give no living entity, so they are not rebuilt every
     * frame.
     */
    private static final Map<EntityType<?>, LivingEntity> DUMMIES = new HashMap<>();
    /**
     * One Box serves every limb: each decaying render fills it through begin() and CAPTURE and
     * then reads it in draw(), so renders must not overlap.
     */
    private static final LimbDecay.Box BOX = new LimbDecay.Box();

    public LimbEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.2f;
    }

    @Override
    public void m_7392_(LimbEntity limb, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        HumanoidModel<?> body = modelFor(limb.from());
        // Types without a humanoid model are not drawn.
        if (body == null) return;
        ModelPart piece = switch (limb.part()) {
            case HEAD -> body.f_102808_;
            case TORSO -> body.f_102810_;
            case LEFT_ARM -> body.f_102812_;
            case RIGHT_ARM -> body.f_102811_;
            case LEFT_LEG -> body.f_102814_;
            case RIGHT_LEG -> body.f_102813_;
        };

        // The part belongs to the model the mob's own renderer uses, so its offset and rotation
        // are saved here and restored after drawing.
        float wasX = piece.f_104200_, wasY = piece.f_104201_, wasZ = piece.f_104202_;
        float wasXRot = piece.f_104203_, wasYRot = piece.f_104204_, wasZRot = piece.f_104205_;
        pose.m_85836_();
        pose.m_85837_(0, 0.15, 0);
        pose.m_85841_(-1, -1, 1);
        pose.m_252781_(Axis.f_252436_.m_252977_(limb.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        // Offsetting by minus centreOf puts the part's middle at the entity, and zeroed rotation
        // leaves the limb's pose to the stack alone.
        piece.m_104227_(0, -centreOf(limb.part()), 0);
        piece.m_171327_(0, 0, 0);
        piece.f_104207_ = true;
        VertexConsumer ink = buffers.m_6299_(RenderType.m_110458_(m_5478_(limb)));
        // Adding the partial tick moves the age, and with it the decay, smoothly between ticks.
        float age = limb.f_19797_ + partialTick;
        if (!LimbDecay.going(age)) {
            piece.m_104301_(pose, ink, light, OverlayTexture.f_118083_);
        } else {
            // Capture the part's faces untransformed, then draw it as decaying voxels.
            BOX.begin();
            // A fresh stack keeps the captured coordinates in the part's own frame, the frame the
            // voxels are then drawn in with last's matrices.
            piece.m_104301_(new PoseStack(), CAPTURE, light, OverlayTexture.f_118083_);
            // Inverts the stack's scale and rotations (translation does not change a direction) to
            // express world down in that same frame, so freed voxels sink downward however the
            // limb lies.
            Vector3f down = new Matrix3f()
                    .scaling(-1, -1, 1)
                    .rotateY((float) Math.toRadians(limb.m_146908_()))
                    .rotateX((float) Math.toRadians(90))
                    .invert()
                    .transform(new Vector3f(0, -1, 0));
            PoseStack.Pose last = pose.m_85850_();
            // Life is fixed at 6000 and the seed is m_19879_; heads decay in random order, other
            // parts tip first. Each quad's four corners go out with one texel, the shade repeated
            // three times, and the face normal.
            LimbDecay.draw(BOX, age, limb.m_19879_(), 6000, down.x(), down.y(), down.z(), limb.part() != Ragdoll.Part.HEAD, (c, u, v, t, nx, ny, nz) -> {
                for (int i = 0; i < 4; i++) {
                    FastTris.put(ink, last.m_252922_(), last.m_252943_(), c[i * 3], c[i * 3 + 1], c[i * 3 + 2], t, t, t, 1, u, v, OverlayTexture.f_118083_, light, nx, ny, nz);
                }
            });
        }
        piece.m_104227_(wasX, wasY, wasZ);
        piece.m_171327_(wasXRot, wasYRot, wasZRot);
        pose.m_85849_();
    }

    /** Vertical offset that centres the part on the entity. */
    private static float centreOf(Ragdoll.Part part) {
        return switch (part) {
            // The call negates these, so the head moves up 4, torso and legs down 6, arms down 4.
            case HEAD -> -4;
            case TORSO, LEFT_LEG, RIGHT_LEG -> 6;
            case LEFT_ARM, RIGHT_ARM -> 4;
        };
    }

    private static HumanoidModel<?> modelFor(EntityType<?> type) {
        Minecraft mc = Minecraft.m_91087_();
        // Players have no dummy; their model comes from the renderer under the skin-map key
        // default.
        if (type == EntityType.f_20532_) {
            return mc.m_91290_().getSkinMap().get("default") instanceof LivingEntityRenderer<?, ?> renderer && renderer.m_7200_() instanceof HumanoidModel<?> model
                    ? model : null;
        }
        LivingEntity dummy = dummyFor(type);
        return dummy == null ? null : mc.m_91290_().m_114382_(dummy) instanceof LivingEntityRenderer<?, ?> renderer
                && renderer.m_7200_() instanceof HumanoidModel<?> model ? model : null;
    }

    private static LivingEntity dummyFor(EntityType<?> type) {
        if (DUMMIES.containsKey(type)) return DUMMIES.get(type);
        Entity made = type.m_20615_(Minecraft.m_91087_().f_91073_);
        LivingEntity living = made instanceof LivingEntity lv ? lv : null;
        DUMMIES.put(type, living);

        return living;
    }

    /** Drops the cached dummy entities. */
    public static void forget() {
        DUMMIES.clear();
    }

    @Override
    public ResourceLocation m_5478_(LimbEntity limb) {
        Minecraft mc = Minecraft.m_91087_();
        if (limb.from() == EntityType.f_20532_) return DefaultPlayerSkin.m_118626_();
        LivingEntity dummy = dummyFor(limb.from());
        // The raw cast is needed because the wildcard renderer type will not accept the dummy as
        // its entity.
        if (dummy != null && mc.m_91290_().m_114382_(dummy) instanceof LivingEntityRenderer<?, ?> renderer) {
            return ((LivingEntityRenderer) renderer).m_5478_(dummy);
        }

        // Used when no dummy or living renderer is found.
        return new ResourceLocation("minecraft", "textures/entity/pig/pig.png");
    }

    /** Vertex sink that feeds a part's vertices into {@link #BOX} instead of drawing them. */
    private static final VertexConsumer CAPTURE = new VertexConsumer() {
        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int t1, int t2, float nx, float ny, float nz) {
            // Only this full-vertex call feeds BOX; the per-element setters below do nothing, so
            // capture relies on the part sending each vertex in one call.
            BOX.vertex(x, y, z, u, v, nx, ny, nz);
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int x, int y) { return this; }
        @Override public VertexConsumer m_7120_(int x, int y) { return this; }
        @Override public VertexConsumer m_5601_(float nx, float ny, float nz) { return this; }
        @Override public void m_5752_() {}
        @Override public void m_7404_(int x, int y, int z, int w) {}
        @Override public void m_141991_() {}
    };
}
