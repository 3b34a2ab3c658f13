/*
 * Turns a model part into a voxel grid that falls apart over time. A Box is filled by replaying
 * the part's vertices through vertex() after begin(). draw() then cuts its bounds into cells of
 * VOXEL size, gives each cell a free time from order(), and sends every visible face to an
 * Emitter. Cells stay solid before their time, drift and shrink for FALL ticks after it, then
 * vanish, while texel() maps each cell back onto the captured face textures.
 */
package com.alvevo.sloth.client;

import java.util.Arrays;

/**
 * Decay of a limb into voxels: each voxel has its own turn to come free, then drifts outward, sinks and
 * shrinks away.
 */
public final class LimbDecay {
    /**
     * Age at which decay begins; going() and draw() both measure from it.
     */
    public static int START = 1200;
    /** Ticks a freed voxel takes to drift and shrink away. */
    public static int FALL = 10;
    /** Outward drift per tick of a freed voxel. */
    public static float OUT = 0.03f;
    /** And the drop, per tick squared, cumulative from when a voxel comes free. */
    public static float GRAVITY = 0.04f;
    /** Cap on the drop. */
    public static float SINK = 0.12f;
    /** Shade of voxels inside the limb, off its surface. */
    public static float INSIDE = 0.75f;
    /** Weight of the position along the limb in the decay order; the rest is random. */
    private static final float ALONG = 0.65f;

    private static final float VOXEL = 1.0f / 16.0f;

    private LimbDecay() {}

    /** Whether decay has started. */
    public static boolean going(float age) {
        return age >= START;
    }

    /** Receives one quad: its four corners, a texel, a shade and the face normal. */
    public interface Emitter {
        void quad(float[] corner, float u, float v, float shade, float nx, float ny, float nz);
    }

    /** Bounds and per-face texture corners of a model part, captured from its vertices as they are drawn. */
    public static final class Box {
        float minX, minY, minZ, maxX, maxY, maxZ;
        /** Per face, the u/v of its four corners. */
        final float[][] uv = new float[6][8];
        /**
         * Faces that received a full quad since begin(); texel() samples only these.
         */
        final boolean[] has = new boolean[6];
        private final float[] qx = new float[4];
        private final float[] qy = new float[4];
        private final float[] qz = new float[4];
        private final float[] qu = new float[4];
        private final float[] qv = new float[4];
        /**
         * Vertices gathered so far in the current quad, 0 to 3.
         */
        private int n;

        public void begin() {
            // Bounds start inverted so the first vertex sets both ends; call this before each
            // capture, or a stale has[] or half-filled quad carries into the next part.
            minZ = minY = minX = Float.MAX_VALUE;
            maxZ = maxY = maxX = -Float.MAX_VALUE;
            Arrays.fill(has, false);
            n = 0;
        }

        /** A vertex, as the model hands it; every four make one face. */
        public void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            qx[n] = x; qy[n] = y; qz[n] = z; qu[n] = u; qv[n] = v;
            if (++n < 4) return;
            n = 0;
            // The dominant normal component picks the face: f is 0/1 for +X/-X, 2/3 for +Y/-Y, 4/5
            // for +Z/-Z, the numbering cube(), present() and draw() also use. Ties go to X, then
            // Y.
            int axis = Math.abs(nx) >= Math.abs(ny) && Math.abs(nx) >= Math.abs(nz) ? 0 : Math.abs(ny) >= Math.abs(nz) ? 1 : 2;
            float sign = axis == 0 ? nx : axis == 1 ? ny : nz;
            int f = axis * 2 + (sign >= 0 ? 0 : 1);
            // s and t are the two in-plane axes: (y, z) for X faces, (x, z) for Y faces, (x, y)
            // for Z faces, matching a and b in texel().
            float[] s = axis == 0 ? qy : qx, t = axis == 2 ? qy : qz;
            float s0 = (min(s) + max(s)) / 2, t0 = (min(t) + max(t)) / 2;
            for (int i = 0; i < 4; i++) {
                // Each corner is filed by the side of the face's midpoint it lies on: cell 0 is
                // low s and low t, 1 high s, 2 high t, 3 both. This lets texel() interpolate
                // whatever order the corners arrive in.
                int cell = (t[i] > t0 ? 2 : 0) + (s[i] > s0 ? 1 : 0);
                uv[f][cell * 2] = qu[i];
                uv[f][cell * 2 + 1] = qv[i];
            }
            has[f] = true;
        }

        private static float min(float[] a) { return Math.min(Math.min(a[0], a[1]), Math.min(a[2], a[3])); }
        private static float max(float[] a) { return Math.max(Math.max(a[0], a[1]), Math.max(a[2], a[3])); }
    }

    /** The point in the decay, from 0 to 1, at which voxel {@code (i,j,k)} comes free.
     * With {@code tipFirst}, voxels with a higher {@code j} tend to go first. */
    public static float order(int i, int j, int k, int ny, int seed, boolean tipFirst) {
        float chance = hash(i, j, k, seed);
        if (!tipFirst) return chance;
        // For ny 12, j 11 gives along 1 and a result in [0, 0.35), while j 0 gives [0.65, 1), so
        // the high end frees first; a single-row grid counts as along 0.
        float along = ny <= 1 ? 0 : j / (float) (ny - 1);
        return ALONG * (1 - along) + (1 - ALONG) * chance;
    }

    /** A deterministic pseudo-random value in [0, 1) for a voxel. */
    static float hash(int i, int j, int k, int seed) {
        // Mixes coordinates and seed by multiply and xor, then keeps the low 24 bits over 2^24, so
        // the result stays below 1; equal inputs give equal values, so the pattern holds from
        // frame to frame.
        int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ seed * 2654435;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return (h & 0xffffff) / 16777216.0f;
    }

    /** Draws the box as voxels: solid ones still in place, freed ones drifting away, gone ones not at all. */
    public static void draw(Box box, float age, int seed, int life, float downX, float downY, float downZ,
            boolean tipFirst, Emitter out) {
        // Cells per axis are the extent over VOXEL, rounded and never below 1; an extent of 0.25
        // gives 4.
        int nx = Math.max(1, Math.round((box.maxX - box.minX) / VOXEL));
        int ny = Math.max(1, Math.round((box.maxY - box.minY) / VOXEL));
        int nz = Math.max(1, Math.round((box.maxZ - box.minZ) / VOXEL));
        // Free times span START to life minus FALL, so the last cell still has FALL ticks to
        // vanish by life. With life 6000, span is 4790: p is 0 at age 1200, and a cell with time 1
        // frees at 5990 and is gone at 6000.
        float span = Math.max(1, life - START - FALL);
        float p = (age - START) / span;
        float fall = FALL / span;
        // State per cell is 2 for solid (p before its time), 1 for freed (within fall of it) and 0
        // for gone. The first pass fills every state because present() needs each neighbour's
        // state before faces are culled.
        byte[] state = new byte[nx * ny * nz];
        float[] at = new float[nx * ny * nz];
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    // Row-major index, the same layout present() reads.
                    int index = (i * ny + j) * nz + k;
                    float t = order(i, j, k, ny, seed, tipFirst);
                    at[index] = t;
                    state[index] = (byte) (p < t ? 2 : p < t + fall ? 1 : 0);
                }
        float[] corners = new float[12];
        float cx0 = (box.minX + box.maxX) / 2, cy0 = (box.minY + box.maxY) / 2, cz0 = (box.minZ + box.maxZ) / 2;
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
            for (int k = 0; k < nz; k++) {
                int index = (i * ny + j) * nz + k;
                if (state[index] == 0) continue;
                float x = box.minX + (i + 0.5f) * VOXEL;
                float y = box.minY + (j + 0.5f) * VOXEL;
                float z = box.minZ + (k + 0.5f) * VOXEL;
                // Cells on the grid's outer layer get full shade; inner ones, seen only once
                // neighbours fall away, use INSIDE.
                boolean skin = i == 0 || j == 0 || k == 0 || i == nx - 1 || j == ny - 1 || k == nz - 1;
                float[] tex = texel(box, x, y, z);
                float shade = skin ? 1.0f : INSIDE;
                float half = VOXEL / 2;
                if (state[index] == 1) {
                    // Freed: out from the centre, sinking, and shrinking.
                    float ticks = (p - at[index]) * span;
                    float fallen = ticks / FALL;
                    float ox = x - cx0, oy = y - cy0, oz = z - cz0;
                    float ol = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                    // A cell at the exact centre has no outward direction and only sinks.
                    if (ol > 1.0e-4f) { ox /= ol; oy /= ol; oz /= ol; }
                    float drop = Math.min(SINK, 0.5f * GRAVITY * ticks * ticks);
                    x += ox * OUT * ticks + downX * drop;
                    y += oy * OUT * ticks + downY * drop;
                    z += oz * OUT * ticks + downZ * drop;
                    half *= 1 - fallen * fallen;
                    // Cells shrunk to almost nothing are skipped.
                    if (half <= 1.0e-4f) continue;
                }
                // Freed cells have left the grid, so they draw all six faces.
                for (int f = 0; f < 6; f++) {
                    // A solid voxel skips faces covered by a solid neighbour.
                    if (state[index] == 2 && present(state, nx, ny, nz, i, j, k, f)) continue;
                    cube(corners, x, y, z, half, f);
                    float nx0 = f == 0 ? 1f : f == 1 ? -1f : 0f;
                    float ny0 = f == 2 ? 1f : f == 3 ? -1f : 0f;
                    float nz0 = f == 4 ? 1f : f == 5 ? -1f : 0f;
                    out.quad(corners, tex[0], tex[1], shade, nx0, ny0, nz0);
                }
            }
    }

    /** Whether the neighbour of {@code (i,j,k)} across face {@code f} is still solid. */
    private static boolean present(byte[] state, int nx, int ny, int nz, int i, int j, int k, int f) {
        int a = i + (f == 0 ? 1 : f == 1 ? -1 : 0);
        int b = j + (f == 2 ? 1 : f == 3 ? -1 : 0);
        int c = k + (f == 4 ? 1 : f == 5 ? -1 : 0);
        // Neighbours outside the grid count as absent, so the outer faces of solid cells are
        // always drawn.
        if (a < 0 || b < 0 || c < 0 || a >= nx || b >= ny || c >= nz) return false;
        return state[(a * ny + b) * nz + c] == 2;
    }

    /** The texture coordinates of a point, taken from the nearest captured face.
     * Bilinear across the whole face, so a row of voxels walks the texture instead of marching up one line */
    static float[] texel(Box box, float x, float y, float z) {
        float[] d = {box.maxX - x, x - box.minX, box.maxY - y, y - box.minY, box.maxZ - z, z - box.minZ};
        int f = -1;
        // Picks the captured face whose plane is nearest, the first one winning ties; d is ordered
        // like the face numbers.
        for (int i = 0; i < 6; i++) if (box.has[i] && (f < 0 || d[i] < d[f])) f = i;
        if (f < 0) return new float[] {0, 0};
        int axis = f / 2;
        float a = axis == 0 ? y : x, b = axis == 2 ? y : z;
        float minA = axis == 0 ? box.minY : box.minX, maxA = axis == 0 ? box.maxY : box.maxX;
        float minB = axis == 2 ? box.minY : box.minZ, maxB = axis == 2 ? box.maxY : box.maxZ;
        // fa and fb are the point's fractions across the face; a flat extent falls back to the
        // middle.
        float fa = maxA > minA ? (a - minA) / (maxA - minA) : 0.5f;
        float fb = maxB > minB ? (b - minB) / (maxB - minB) : 0.5f;
        float[] q = box.uv[f];
        // Blends across s at low t and at high t, then across t between those two.
        float u = lerp(lerp(q[0], q[2], fa), lerp(q[4], q[6], fa), fb);
        float v = lerp(lerp(q[1], q[3], fa), lerp(q[5], q[7], fa), fb);
        return new float[] {u, v};
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Fills {@code c} with the four corners of face {@code f} of a cube of half-size {@code h} centred at (x, y, z). */
    private static void cube(float[] c, float x, float y, float z, float h, int f) {
        // Offsets of the face's four corners from the centre, in the 0 to 5 face order.
        float[][] offsets = switch (f) {
            case 0 -> new float[][] {{h, -h, -h}, {h, h, -h}, {h, h, h}, {h, -h, h}};
            case 1 -> new float[][] {{-h, -h, h}, {-h, h, h}, {-h, h, -h}, {-h, -h, -h}};
            case 2 -> new float[][] {{-h, h, -h}, {-h, h, h}, {h, h, h}, {h, h, -h}};
            case 3 -> new float[][] {{-h, -h, h}, {-h, -h, -h}, {h, -h, -h}, {h, -h, h}};
            case 4 -> new float[][] {{h, -h, h}, {h, h, h}, {-h, h, h}, {-h, -h, h}};
            default -> new float[][] {{-h, -h, -h}, {-h, h, -h}, {h, h, -h}, {h, -h, -h}};
        };
        for (int i = 0; i < 4; i++) {
            c[i * 3] = x + offsets[i][0];
            c[i * 3 + 1] = y + offsets[i][1];
            c[i * 3 + 2] = z + offsets[i][2];
        }
    }

}
