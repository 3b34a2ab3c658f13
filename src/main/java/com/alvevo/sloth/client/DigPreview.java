/*
 * Draws dig-box outlines in the world after particles, reading the selection stage and corners
 * from ClientDigs. onRenderLevel skips the frame unless the player and level exist, portaSloth is
 * on and mode 0 or 3 is active. It then shifts the pose into camera-relative space, fills one line
 * buffer through box according to the stage, and uploads it with depth testing off so the lines
 * show through blocks. Render state is changed only around the upload and set back afterwards, and
 * the pose push is popped at the end, so both must stay paired.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.sloth.Digs;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Outlines the dig box being chosen, drawn through walls: magenta for fixed corners, violet
 * for what follows the aim, green for the finished box.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class DigPreview {
    // r,g,b per state.
    private static final float[] CHOOSING = {1.0f, 0.24f, 1.0f}; // magenta
    private static final float[] MOVING = {0.66f, 0.23f, 0.98f}; // violet
    private static final float[] SETTLED = {0.36f, 1f, 0.5f};    // green

    private DigPreview() {
    }

    /** A line render type drawn through walls. */
    private static final class Deep extends RenderStateShard {
        private Deep() {
            super("", () -> {
            }, () -> {
            });
        }

        /**
         * Built the first time Deep is used, through throughWalls, with 2.5-wide lines and buffer
         * size 1536. Being a nested subclass of RenderStateShard is what lets it name the
         * inherited protected shard constants.
         */
        static final RenderType THROUGH_WALLS = RenderType.m_173215_("reauthsloth:box_through_walls",
                DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 1536, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Deep.f_173095_)
                        .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(2.5)))
                        .m_110685_(Deep.f_110139_)
                        .m_110687_(Deep.f_110115_)
                        .m_110661_(Deep.f_110110_)
                        .m_110663_(Deep.f_110111_)
                        .m_110691_(false));
    }

    public static RenderType throughWalls() {
        return Deep.THROUGH_WALLS;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Other stages return before the pose or buffer is touched, so this draws once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        int stage = ClientDigs.stage();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SlothKeys.portaSloth()) {
            return;
        }
        // Only while one of the two dig modes is on.
        if (!ClientModes.isOn(0) && !ClientModes.isOn(3)) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // The push keeps the camera translation local to this draw; after it, block coordinates
        // become camera-relative in the matrix used for every vertex.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder lines = Tesselator.m_85913_().m_85915_();
        // In DEBUG_LINES mode each pair of vertices is one segment, which is how box emits its
        // edges.
        lines.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        BlockPos first = ClientDigs.first();
        BlockPos second = ClientDigs.second();
        // Uses the partial tick so the aimed preview matches the rendered view between ticks.
        Vec3 eye = mc.f_91074_.m_20299_(event.getPartialTick());
        Vec3 look = mc.f_91074_.m_20154_();

        switch (stage) {
            // Stage 0 previews the single block the aim would pick; a null target draws nothing.
            case 0 -> {
                // Mode 3 lets the aim settle on air blocks.
                boolean air = ClientModes.isOn(3);
                BlockPos aimed = Digs.target(mc.f_91074_, ClientDigs.pushed(), air);
                if (aimed != null) {
                    box(matrix, lines, aimed, aimed, aimed.m_123342_(), MOVING, 0.7f);
                }
            }
            case 1 -> {
                // The first corner, and the box out to where the aim meets its floor.
                box(matrix, lines, first, first, first.m_123342_(), CHOOSING, 0.9f);
                BlockPos far = Digs.floorCorner(eye, look, first);
                if (far != null) {
                    far = Digs.clampBox(first, far);
                    // Passing first's own y as the top leaves the height to the two corners alone.
                    box(matrix, lines, first, far, first.m_123342_(), MOVING, 0.45f);
                }
            }
            case 2 -> {
                // The fixed footprint, kept at first's height; a null height from the aim leaves
                // only this box drawn.
                box(matrix, lines, first, second, first.m_123342_(), CHOOSING, 0.9f);
                // The height picked by the aim above the second corner.
                Integer up = Digs.heightAbove(eye, look, second);
                if (up != null) {
                    box(matrix, lines, first, second, up, MOVING, 0.45f);
                }
            }
            // Stage 3 uses the stored top; any other stage draws nothing.
            case 3 -> box(matrix, lines, first, second, ClientDigs.top(), SETTLED, 0.85f);
            default -> {
            }
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With the depth test and depth writes off, the lines show through terrain and leave the
        // depth buffer untouched.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.lineWidth(2.5f);
        // Ends the buffer and draws it; this has to sit between the state changes above and their
        // undoing below.
        BufferUploader.m_231202_(lines.m_231175_());
        // Restore the defaults.
        RenderSystem.lineWidth(1.0f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // Pops the push made before the camera translation.
        pose.m_85849_();
    }

    /** Outlines the box spanning both corners and the given top height. */
    private static void box(Matrix4f matrix, BufferBuilder lines, BlockPos one, BlockPos two,
            int top, float[] colour, float alpha) {
        // Takes the smaller of both corners and top on each axis, and adds 1 to the maximum so
        // whole blocks are covered: corners (0,64,0) and (2,64,3) with top 70 give x 0..3, y
        // 64..71, z 0..4.
        float x1 = Math.min(one.m_123341_(), two.m_123341_());
        float y1 = Math.min(Math.min(one.m_123342_(), two.m_123342_()), top);
        float z1 = Math.min(one.m_123343_(), two.m_123343_());
        float x2 = Math.max(one.m_123341_(), two.m_123341_()) + 1f;
        float y2 = Math.max(Math.max(one.m_123342_(), two.m_123342_()), top) + 1f;
        float z2 = Math.max(one.m_123343_(), two.m_123343_()) + 1f;
        float r = colour[0];
        float g = colour[1];
        float b = colour[2];
        // Twelve edges, each as a start and end point: four on the bottom, four on the top and
        // four uprights.
        float[][] edges = {
                {x1, y1, z1, x2, y1, z1}, {x2, y1, z1, x2, y1, z2}, {x2, y1, z2, x1, y1, z2},
                {x1, y1, z2, x1, y1, z1}, {x1, y2, z1, x2, y2, z1}, {x2, y2, z1, x2, y2, z2},
                {x2, y2, z2, x1, y2, z2}, {x1, y2, z2, x1, y2, z1}, {x1, y1, z1, x1, y2, z1},
                {x2, y1, z1, x2, y2, z1}, {x2, y1, z2, x2, y2, z2}, {x1, y1, z2, x1, y2, z2},
        };
        // Two vertices per edge, 24 in all, each with the same colour and alpha.
        for (float[] e : edges) {
            lines.m_252986_(matrix, e[0], e[1], e[2]).m_85950_(r, g, b, alpha).m_5752_();
            lines.m_252986_(matrix, e[3], e[4], e[5]).m_85950_(r, g, b, alpha).m_5752_();
        }
    }
}
