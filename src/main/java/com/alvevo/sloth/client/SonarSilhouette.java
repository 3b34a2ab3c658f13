/*
 * Builds a point cloud of an entity's visible surface by letting the entity's own renderer draw
 * into a capturing VertexConsumer, then sampling points across each captured quad. of runs the
 * renderer, Catcher groups the vertices into four-corner quads with position and uv, skin loads
 * and caches the texture, and sample scatters points by quad area and colours each from the
 * texture, dropping see-through spots. Points are moved from model space to the entity's world
 * position. Any failure along the way gives null rather than a partial cloud.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Turns a living body into the warden's picture of it: a small sample of points on the body's skin,
 * to be drawn back as one faint cloud. The body's own renderer does the modelling and we only catch
 * what it would have drawn.
 */
public final class SonarSilhouette {

    private SonarSilhouette() {}

    // Four floats per point (x, y, z, brightness) and one RGB colour per point.
    public record Cloud(float[] points, int[] colours) {}

    /**
     * Collects the quads a renderer draws, keeping each corner's position and uv. Text buffers are
     * sent to a second catcher that is never read.
     */
    private static final class Catcher implements VertexConsumer {
        /**
         * Each stored array is one quad, five floats per corner (x, y, z, u, v), with corners 0 to
         * 3 at offsets 0, 5, 10 and 15.
         */
        final List<float[]> quads = new ArrayList<>();
        private float[] quad = new float[20];
        /**
         * Index of the corner being filled; -1 means no vertex has come yet, so a setUv before any
         * vertex is ignored.
         */
        private int corner = -1;

        /**
         * Colour, light and normal data play no part in sampling, so these setters only return
         * this to keep the builder chain going.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        // A fifth vertex starts a new quad, so the finished one is stored first
        public VertexConsumer addVertex(float x, float y, float z) {
            // corner counts 0 to 3 over the first four vertices; the fifth lifts it to 4, which
            // stores the full quad and restarts at corner 0 in a fresh array, so a stored array is
            // never written again.
            if (++corner == 4) {
                quads.add(quad);
                quad = new float[20];
                corner = 0;
            }
            int at = corner * 5;
            quad[at] = x;
            quad[at + 1] = y;
            quad[at + 2] = z;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (corner >= 0) {
                quad[corner * 5 + 3] = u;
                quad[corner * 5 + 4] = v;
            }
            return this;
        }

        List<float[]> done() {
            // The last quad is only stored when another vertex follows, so store it here if complete.
            if (corner == 3) {
                quads.add(quad);
                quad = new float[20];
                // Resetting to -1 means a second done() adds nothing more; a trailing quad with
                // fewer than four corners is never returned.
                corner = -1;
            }
            return quads;
        }
    }

    /** Draw the body, read the pictures, keep the skin. Null when the body cannot be had. */
    public static Cloud of(Entity body) {
        try {
            Minecraft mc = Minecraft.getInstance();
            EntityRenderer<net.minecraft.world.entity.Entity> renderer = mc.getEntityRenderDispatcher()
                    .getRenderer(body);
            Catcher skin = new Catcher();
            Catcher textCatcher = new Catcher();
            // Render types whose name contains "text" go to textCatcher, so name tags and other text stay
            // out of the sampled quads; every other layer lands in skin.
            MultiBufferSource buffers = type -> type.toString().contains("text") ? textCatcher : skin;
            // Whatever the body's own renderer draws is caught instead of shown.
            renderer.render(body, body.getYRot(), 1.0F, new PoseStack(), buffers, 0xF000F0);

            // Every caught quad, whatever layer it came from, takes its colours from this one
            // texture.
            NativeImage texture = skin(mc, renderer.getTextureLocation(body));
            return sample(skin.done(), texture, body);
        } catch (Throwable failure) {
            // Any failure while drawing just means there is no silhouette.
            return null;
        }
    }

    // Used when the skin texture cannot be read
    private static final int NO_SKIN = 0x5CEBFF;

    // Upper limit on the number of points in one cloud
    private static final int MOST = 2500;

    // Points per unit of quad area
    private static final float DENSITY = 90.0F;

    private static Cloud sample(List<float[]> quads, NativeImage skin, Entity body) {
        // Seeded by the entity id, so the same body with the same quads gives the same points on
        // every call.
        RandomSource rand = RandomSource.create(body.getId());
        List<Float> points = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();

        // The model is drawn about the origin, while the points are to stand about the body
        double ox = body.getX();
        double oy = body.getY();
        double oz = body.getZ();

        for (float[] q : quads) {
            // Area of the parallelogram spanned by the two edges leaving the first corner
            float ax = q[5] - q[0], ay = q[6] - q[1], az = q[7] - q[2];
            float bx = q[15] - q[0], by = q[16] - q[1], bz = q[17] - q[2];
            // Cross product of the edge from corner 0 to 1 and the edge from corner 0 to 3; its
            // length is the area, exact when the quad is a parallelogram such as a box face.
            float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            double area = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // A 0.5 by 0.5 face has area 0.25, giving ceil(22.5) = 23 tries; a quad of zero area
            // gets none.
            int tries = (int) Math.ceil(area * DENSITY);

            // The cap counts kept points only, so tries landing on see-through texels do not use
            // it up; once 2500 are kept, later quads add nothing.
            for (int n = 0; n < tries && colours.size() < MOST; n++) {
                // A random spot on the quad, blending its corners' positions and uvs.
                float s = rand.nextFloat();
                float u = rand.nextFloat();
                float[] at = bilinear(q, s, u);

                int colour;
                if (skin != null) {
                    // floorMod wraps uvs outside 0 to 1 back into the image: with width 64, u =
                    // 1.0 gives column 0, and u = -0.25 gives -16, wrapped to 48.
                    int texX = Math.floorMod((int) (at[3] * skin.getWidth()), skin.getWidth());
                    int texY = Math.floorMod((int) (at[4] * skin.getHeight()), skin.getHeight());
                    int abgr = skin.getPixelRGBA(texX, texY);
                    if ((abgr >>> 24) < 128) continue;   // see through: not a part of the body
                    // The pixel holds red in its low byte, so red and blue trade places to make
                    // 0xRRGGBB: 0xFF3366CC becomes 0xCC6633.
                    colour = ((abgr & 0xFF) << 16) | (abgr & 0xFF00) | ((abgr >> 16) & 0xFF);
                } else {
                    colour = NO_SKIN;
                }

                points.add((float) (ox + at[0]));
                points.add((float) (oy + at[1]));
                points.add((float) (oz + at[2]));
                points.add(1.0F);   // the brightness is given per echo, where it fades
                colours.add(colour);
            }
        }

        if (colours.isEmpty()) return null;
        // Four floats in points for each entry in colours, in the same order.
        float[] flat = new float[points.size()];
        for (int i = 0; i < flat.length; i++) flat[i] = points.get(i);
        int[] tint = new int[colours.size()];
        for (int i = 0; i < tint.length; i++) tint[i] = colours.get(i);
        return new Cloud(flat, tint);
    }

    /**
     * For each of the five fields, bottom runs from corner 0 to corner 1 by s, top from corner 3
     * to corner 2 by s, and t blends bottom to top; s = t = 0 gives corner 0, s = t = 1 gives
     * corner 2.
     */
    private static float[] bilinear(float[] q, float s, float t) {
        float[] out = new float[5];
        for (int k = 0; k < 5; k++) {
            float bottom = q[k] + (q[5 + k] - q[k]) * s;
            float top = q[15 + k] + (q[10 + k] - q[15 + k]) * s;
            out[k] = bottom + (top - bottom) * t;
        }
        return out;
    }

    /**
     * Null values are stored too, marking a location already found unreadable.
     */
    private static final Map<ResourceLocation, NativeImage> SKINS = new HashMap<>();

    /** Read once and kept: two mobs of one kind shall not open the skin twice. Null if unreadable. */
    private static NativeImage skin(Minecraft mc, ResourceLocation where) {
        if (where == null) return null;
        // containsKey rather than a null test on get, so a remembered null is returned at once
        // instead of being read again.
        if (SKINS.containsKey(where)) return SKINS.get(where);
        NativeImage image = null;
        try {
            Optional<Resource> opened = mc.getResourceManager().getResource(where);
            if (opened.isPresent()) {
                try (InputStream in = opened.get().open()) {
                    image = NativeImage.read(in);
                }
            } else {
                // Not in a resource pack: perhaps a texture made at runtime
                AbstractTexture dug = mc.getTextureManager().getTexture(where, null);
                if (dug instanceof DynamicTexture live) image = live.getPixels();
            }
        } catch (Exception ignore) {
            // Unreadable: remembered as missing
            image = null;
        }
        // Stored even when null, so each location is looked up at most once.
        SKINS.put(where, image);
        return image;
    }
}
