/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): math helpers.
 */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Sine and cosine here are exact Math results. Minecraft's Mth reads a lookup table, so its
     * values differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    /** wrapDegrees */
    public static float m_14177_(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** rotLerp */
    public static float m_14189_(float t, float a, float b) {
        return a + t * m_14177_(b - a);
    }
}
