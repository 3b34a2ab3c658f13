/*
 * Stand-in for GeckoLib 4 (not served): draws a GeckoLib entity: runs its animation controllers,
 * then walks the geo model's bones and writes each cube's faces to the buffer.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    // Each face: its outward normal, then its four corners as indices into the cube's eight corners.
    private static final int[][] FACES = {
            {0, -1, 0, 0, 1, 5, 4}, {0, 1, 0, 3, 2, 6, 7}, {0, 0, -1, 0, 4, 7, 3},
            {0, 0, 1, 1, 2, 6, 5}, {-1, 0, 0, 0, 3, 2, 1}, {1, 0, 0, 4, 5, 6, 7}};

    protected final GeoModel<T> model;
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public long getInstanceId(T animatable) {
        return animatable.m_19879_();
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        defaultRender(pose, entity, buffers, null, null, yaw, partialTick, light);
    }

    public void defaultRender(PoseStack pose, T animatable, MultiBufferSource buffers, RenderType renderType,
                              VertexConsumer buffer, float yaw, float partialTick, int light) {
        pose.m_85836_();
        Color color = getRenderColor(animatable, partialTick, light);
        int overlay = getPackedOverlay(animatable, 0, partialTick);
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        if (renderType == null) renderType = getRenderType(animatable, m_5478_(animatable), buffers, partialTick);
        if (buffer == null) buffer = buffers.m_6299_(renderType);
        actuallyRender(pose, animatable, baked, renderType, buffers, buffer, false, partialTick, light, overlay,
                color.getRedFloat(), color.getGreenFloat(), color.getBlueFloat(), color.getAlphaFloat());
        pose.m_85849_();
    }

    public void actuallyRender(PoseStack pose, T animatable, BakedGeoModel baked, RenderType renderType,
                               MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (!isReRender) {
            // Limb swing and its amount are always zero and the moving flag is always false here,
            // while GeckoLib derives them from the entity's movement.
            model.handleAnimations(animatable, getInstanceId(animatable),
                    new AnimationState<>(animatable, 0, 0, partialTick, false));
        }
        // No body yaw, death or sleep rotation is applied before the bones, so the model faces the
        // same way whatever the yaw; GeckoLib rotates it by the entity's body rotation first.
        for (GeoBone bone : baked.topLevelBones()) {
            renderRecursively(pose, animatable, bone, renderType, buffers, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    public void renderRecursively(PoseStack pose, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        pose.m_85836_();
        pose.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        pose.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        pose.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        // There is no scale step here, while GeckoLib also scales each bone before leaving the
        // pivot and skips hidden bones.
        pose.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        for (GeoCube cube : bone.getCubes()) {
            pose.m_85836_();
            renderCube(pose, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            pose.m_85849_();
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(pose, animatable, child, renderType, buffers, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }

    public void renderCube(PoseStack pose, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        Vec3 pivot = cube.pivot();
        Vec3 turn = cube.rotation();
        pose.m_252880_((float) -pivot.f_82479_ / 16f, (float) pivot.f_82480_ / 16f, (float) pivot.f_82481_ / 16f);
        pose.m_252781_(new Quaternionf().rotationXYZ((float) -Math.toRadians(turn.f_82479_),
                (float) -Math.toRadians(turn.f_82480_), (float) Math.toRadians(turn.f_82481_)));
        pose.m_252880_((float) pivot.f_82479_ / 16f, (float) -pivot.f_82480_ / 16f, (float) -pivot.f_82481_ / 16f);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        // Bedrock cubes are mirrored on X: the origin is the corner with the smallest x before the flip.
        float x0 = (float) -(cube.origin().f_82479_ + cube.size().f_82479_) / 16f;
        float y0 = (float) cube.origin().f_82480_ / 16f;
        float z0 = (float) cube.origin().f_82481_ / 16f;
        float x1 = x0 + (float) cube.size().f_82479_ / 16f;
        float y1 = y0 + (float) cube.size().f_82480_ / 16f;
        float z1 = z0 + (float) cube.size().f_82481_ / 16f;
        float[][] corners = {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0},
                {x1, y0, z0}, {x1, y0, z1}, {x1, y1, z1}, {x1, y1, z0}};
        for (int[] face : FACES) {
            Vector3f normal = normals.transform(new Vector3f(face[0], face[1], face[2]));
            for (int i = 3; i < 7; i++) {
                float[] c = corners[face[i]];
                Vector4f at = matrix.transform(new Vector4f(c[0], c[1], c[2], 1));
                // The UV is always 0,0, so every face samples one texel; GeckoLib writes each
                // quad's own texture coordinates.
                buffer.m_5954_(at.x(), at.y(), at.z(), red, green, blue, alpha, 0, 0, packedOverlay, packedLight,
                        normal.x(), normal.y(), normal.z());
            }
        }
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource buffers,
                                    float partialTick) {
        return RenderType.m_110458_(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /**
     * Returns one fixed overlay for every entity; GeckoLib's gives living entities a red tint
     * while they are hurt or dying.
     */
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        return OverlayTexture.f_118083_;
    }
}
