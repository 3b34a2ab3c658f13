/*
 * Sits between a cube renderer and the real vertex consumer for the Mass hand. Call begin first.
 * Each full-vertex call then records one corner, endCube closes a cube, and end stores how many
 * full cubes were kept. When paint is false, vertices pass through unchanged and are only
 * captured. When paint is true, nothing passes through until endCube recolors the captured corners
 * and writes them out itself.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Vertex consumer for the Mass hand cubes. Collects each cube's corners,
 * moves them into wrist-relative space and, when painting, recolors them by
 * face lighting, the side facing away from the wrist and a camera rim term.
 * The world-space corners of up to 16 full cubes are kept on the hand.
 * One shared instance, reset by {@link #begin}.
 */
final class MassHandInk implements VertexConsumer {
    static final MassHandInk ONE = new MassHandInk();

    private VertexConsumer out;
    private boolean paint;
    private final Matrix4f toWorld = new Matrix4f();
    private final Vector3f at = new Vector3f();
    private float camX, camY, camZ;
    private float time;
    private ClientHands.Hand hand;
    private int count, cube;
    /**
     * Holds 24 corners, six four-corner faces of one cube, as x,y,z triples. raw keeps them as
     * received, and p keeps them after transformation by toWorld.
     */
    private final float[] raw = new float[24 * 3];
    private final float[] p = new float[24 * 3];

    private MassHandInk() {}

    MassHandInk begin(VertexConsumer out, boolean paint, Matrix4f pose, Vec3 wrist, float time, ClientHands.Hand hand) {
        this.out = out;
        this.paint = paint;
        pose.invert(toWorld);

        var cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(wrist);
        camX = (float) cam.f_82479_;
        camY = (float) cam.f_82480_;
        camZ = (float) cam.f_82481_;
        this.time = time;
        this.hand = hand;
        count = 0;
        cube = 0;
        return this;
    }

    /** Records how many cubes were captured this frame. */
    void end() {
        // Only cubes that had all 24 corners are counted, up to 16, matching the 72-float blocks
        // of hand.ink that were filled.
        hand.inkCubes = cube;
    }

    void endCube() {
        int n = count;
        count = 0;
        // With fewer than 4 corners the edges below cannot be taken, so the cube is dropped and,
        // when painting, never written out.
        if (n < 4) return;
        // Transform the collected corners and take their centroid.
        float cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < n; i++) {
            toWorld.transformPosition(raw[i * 3], raw[i * 3 + 1], raw[i * 3 + 2], at);
            p[i * 3] = at.x;
            p[i * 3 + 1] = at.y;
            p[i * 3 + 2] = at.z;
            cx += at.x;
            cy += at.y;
            cz += at.z;
        }
        cx /= n;
        cy /= n;
        cz /= n;
        if (paint) {
            // The edges run from corner 0 to corners 1 and 3, taken as two sides of the first
            // face, and e3 is their cross product.
            float[] e1 = ClientMass.unit(p[3] - p[0], p[4] - p[1], p[5] - p[2]);
            float[] e2 = ClientMass.unit(p[9] - p[0], p[10] - p[1], p[11] - p[2]);
            float[] e3 = {e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0]};
            float[][] axes = {e1, e2, e3};
            // Axis of THIS cube (its longest extent), not world "up".
            float[] extent = new float[3];
            for (int i = 0; i < n; i++) {
                for (int ax = 0; ax < 3; ax++) {
                    float dotProduct = Math.abs((p[i * 3] - cx) * axes[ax][0] + (p[i * 3 + 1] - cy) * axes[ax][1] + (p[i * 3 + 2] - cz) * axes[ax][2]);
                    extent[ax] = Math.max(extent[ax], dotProduct);
                }
            }
            // Ties go to the later axis: if the first two extents are equal and largest, the
            // second test picks axis 1.
            int axis = extent[0] > extent[1] && extent[0] > extent[2] ? 0 : extent[1] > extent[2] ? 1 : 2;
            float[] along = axes[axis];
            // Its sign tells which end of the long axis lies away from the wrist.
            float awayWrist = cx * along[0] + cy * along[1] + cz * along[2];
            // Per-cube shade offset so neighbouring cubes differ slightly.
            float phase = 0.5f + 0.5f * Mth.m_14031_(cube * 2.3f);
            for (int i = 0; i < n; i++) {
                float x = p[i * 3], y = p[i * 3 + 1], z = p[i * 3 + 2];
                float cdx = x - cx, cdy = y - cy, cdz = z - cz;
                // Corner normal off the centroid: signed sum of the three axes.
                float nx = 0, ny = 0, nz = 0;
                for (float[] axisVector : axes) {
                    float side = cdx * axisVector[0] + cdy * axisVector[1] + cdz * axisVector[2] > 0 ? 1 : -1;
                    nx += axisVector[0] * side;
                    ny += axisVector[1] * side;
                    nz += axisVector[2] * side;
                }
                float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
                nx /= nl;
                ny /= nl;
                nz /= nl;
                float light = Math.max(0, ny) * 0.75f + 0.25f * phase;
                // t is 0.95 only for corners on the far side of the centroid from the wrist, so
                // only those corners take the dark blend below.
                float t = (cdx * along[0] + cdy * along[1] + cdz * along[2]) * awayWrist > 0 ? 0.95f : 0;
                // Rim term: strongest where the surface turns away from the camera.
                float vx = camX - x, vy = camY - y, vz = camZ - z;
                float vl = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
                // The guard avoids dividing by a near-zero camera distance. Otherwise rim is 0 for
                // a surface seen head-on and near 1 for one seen edge-on.
                float rim = vl < 1e-4f ? 0 : 1 - Math.abs(nx * vx + ny * vy + nz * vz) / vl;
                rim = Math.min(1, rim * rim * 0.75f * (0.7f + 0.3f * Mth.m_14031_(cube + time * 0.2f + hand.slot)));
                float[] c = new float[3];
                for (int j = 0; j < 3; j++) {
                    float base = ClientMass.ARM[j] + (ClientMass.ARM_LIT[j] - ClientMass.ARM[j]) * light;
                    base = t > 0.5f ? base + (ClientMass.ARM_DARK[j] - base) * 0.55f
                            : base + (ClientMass.ARM_RIDGE[j] - base) * 0.5f * light;
                    c[j] = base + (ClientMass.SHADE[j] - base) * rim; // shade toward the rim
                }
                // Corners are written at their raw coordinates, so painting changes only their
                // colors.
                emit(raw[i * 3], raw[i * 3 + 1], raw[i * 3 + 2], c);
            }
        }
        // Only complete cubes are kept. The array is allocated once with room for 16 cubes, and
        // cube k starts at offset k*72.
        if (n == 24 && cube < ClientHands.Hand.INK_CUBES) {
            if (hand.ink == null) hand.ink = new float[ClientHands.Hand.INK_CUBES * 72];
            System.arraycopy(p, 0, hand.ink, cube * 72, 72);
            cube++;
        }
    }

    private void emit(float x, float y, float z, float[] c) {
        out.m_5483_(x, y, z).m_85950_(c[0], c[1], c[2], 1.0f).m_5752_();
    }

    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // Passing vertices through only when not painting keeps them from being drawn twice.
        if (!paint) out.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        // Corners past the 24th are not recorded, but they still pass through when not painting.
        if (count < 24) {
            raw[count * 3] = x;
            raw[count * 3 + 1] = y;
            raw[count * 3 + 2] = z;
            count++;
        }
    }

    // Only the full vertex call above is captured; the piecewise calls are ignored.
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }
}
