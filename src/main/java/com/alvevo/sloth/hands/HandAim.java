/*
 * Builds orientation vectors from raw doubles. Each result is returned as a flat array of unit
 * vectors, and there is no state between calls.
 */
package com.alvevo.sloth.hands;

/**
 * Orientation math for aiming hands: a frame from a forward direction and a preferred up, and a
 * direction rolled round an axis. Both pick a fallback instead of folding on degenerate input.
 */
public final class HandAim {

    private HandAim() {}

    /**
     * A frame whose forward is {@code f}, rolled so its up follows the part of {@code u} perpendicular
     * to it. Returns nine values: the side axis, the negated up, then the negated forward.
     */
    public static double[] frame(double fx, double fy, double fz, double ux, double uy, double uz) {
        double[] f = unit(fx, fy, fz);
        double dot = ux * f[0] + uy * f[1] + uz * f[2];
        double[] u = unit(ux - f[0] * dot, uy - f[1] * dot, uz - f[2] * dot);
        // The fallback (f1, -f0 + f2, -f1) has a zero dot product with f, so it is perpendicular
        // to f by construction.
        if (u[0] == 0.0 && u[1] == 0.0 && u[2] == 0.0) u = unit(f[1], -f[0] + f[2], -f[1]);
        // The side axis is the negated up crossed with the negated forward.
        double zx = -f[0], zy = -f[1], zz = -f[2];
        double yx = -u[0], yy = -u[1], yz = -u[2];
        // This is the cross product of the negated up with the negated forward, giving the third
        // axis of the frame.
        double xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;
        return new double[] { xx, xy, xz, yx, yy, yz, zx, zy, zz };
    }

    /**
     * Takes the part of {@code s} perpendicular to the axis and turns it {@code roll} radians around the
     * axis. Returns six values: the axis crossed with that direction, then the negated direction.
     */
    public static double[] round(double rx, double ry, double rz, double sx, double sy, double sz, double roll) {
        double[] axis = unit(rx, ry, rz);
        double dot = sx * axis[0] + sy * axis[1] + sz * axis[2];
        double[] around = unit(sx - axis[0] * dot, sy - axis[1] * dot, sz - axis[2] * dot);
        // The fallback is used when s lies along the axis, so no perpendicular part is left to
        // turn.
        if (around[0] == 0.0 && around[1] == 0.0 && around[2] == 0.0) {
            double[] p = cross(axis, Math.abs(axis[0]) < 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 });
            around = unit(p[0], p[1], p[2]);
        }
        double[] bx = cross(axis, around);
        double c = Math.cos(roll), si = Math.sin(roll);
        // The direction is turned by roll inside the plane spanned by around and axis × around. A
        // roll of 0 gives around itself.
        double ox = around[0] * c + bx[0] * si, oy = around[1] * c + bx[1] * si, oz = around[2] * c + bx[2] * si;
        double[] bz = cross(axis, new double[] { ox, oy, oz });
        return new double[] { bz[0], bz[1], bz[2], -ox, -oy, -oz };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // Vectors shorter than 1e-9 come back as all zeros, which is what the callers test for
        // before choosing a fallback.
        return len < 1.0e-9 ? new double[] { 0, 0, 0 } : new double[] { x / len, y / len, z / len };
    }
}
