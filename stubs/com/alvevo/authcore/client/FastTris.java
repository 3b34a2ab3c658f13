/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: writes one
 * whole vertex per call to a VertexConsumer: position through the pose matrix, colour, uv, overlay,
 * light and the normal through the normal matrix (RAW: as given).
 */
package com.alvevo.authcore.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FastTris {
    /** The identity normal matrix: normals are written untransformed. */
    public static final Matrix3fc RAW = new Matrix3f();

    private FastTris() {
    }

    /** A vertex with colour in 0..255. */
    public static void put(VertexConsumer vc, Matrix4f pose, Matrix3fc normal, float x, float y, float z,
            int r, int g, int b, int a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        Vector3f n = normal.transform(new Vector3f(nx, ny, nz));
        vc.m_252986_(pose, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                .m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF).m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF)
                .m_5601_(n.x(), n.y(), n.z());
        vc.m_5752_();
    }

    /** A vertex with colour in 0..1. */
    public static void put(VertexConsumer vc, Matrix4f pose, Matrix3fc normal, float x, float y, float z,
            float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        put(vc, pose, normal, x, y, z, (int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255), u, v,
                overlay, light, nx, ny, nz);
    }
}
