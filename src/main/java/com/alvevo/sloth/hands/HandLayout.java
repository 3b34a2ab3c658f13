/*
 * Pushes hand spots apart using a fixed number of relaxation passes. Each pass pushes every
 * overlapping pair apart by its softness share, then moves each soft, unpinned spot out of the
 * body column. Because the passes repeat, a shove that lands a spot back in the body is corrected
 * on the next pass. tightest measures how close the closest pair is after solving.
 */
package com.alvevo.sloth.hands;

/**
 * Keeps hands apart: pushes overlapping spots away from each other and soft spots out of the body
 * column. Pure math over a buffer of spots, with no allocations.
 */
public final class HandLayout {

    private HandLayout() {}

    /** One hand's working state for a pass. Mutated in place. */
    public static final class Spot {
        public double x, y, z;
        public double radius;     // the spot's radius
        public double softness;   // how easily it yields; 0 never moves
        public boolean pinned;    // pinned spots are never moved

        public void set(double x, double y, double z, double radius, double softness, boolean pinned) {
            this.x = x; this.y = y; this.z = z;
            this.radius = radius; this.softness = softness; this.pinned = pinned;
        }
    }

    // Relaxation passes per solve.
    private static final int ITERATIONS = 30;
    /**
     * With two spots of radius 0.5, the enforced distance is 0.9 and not 1.0.
     */
    private static final double APART = 0.9; // fraction of the touching distance enforced between two spots

    /**
     * Separate the first {@code count} spots in place. Soft, unpinned spots are also kept out of the body:
     * a vertical column centred on ({@code bx}, {@code bz}) between {@code y0} and {@code y1}, of radius
     * {@code clearR}.
     */
    public static void solve(Spot[] spots, int count, double bx, double y0, double y1, double bz, double clearR) {
        for (int iter = 0; iter < ITERATIONS; iter++) {
            for (int i = 0; i < count; i++) {
                Spot a = spots[i];
                // Each unordered pair is visited once per pass, in index order, so earlier pairs
                // move first.
                for (int j = i + 1; j < count; j++) {
                    apart(a, spots[j], i, j);
                }
                // Body clearance is re-asserted every pass so a shove back into the body does not survive.
                if (!a.pinned && a.softness > 0) {
                    outOfBody(a, bx, y0, y1, bz, clearR, i);
                }
            }
        }
    }

    /** Push one overlapping pair apart; each side moves in proportion to its own softness. */
    private static void apart(Spot a, Spot b, int i, int j) {
        // Effective yielding mass: a pinned spot contributes 0.
        double ma = a.pinned ? 0.0 : a.softness;
        double mb = b.pinned ? 0.0 : b.softness;
        double total = ma + mb;
        // A pair where both spots are pinned, or both have zero softness, is never moved.
        if (total <= 0) return; // neither side yields

        double min = APART * (a.radius + b.radius);
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 >= min * min) return; // already clear
        double d = Math.sqrt(d2);
        if (d < 1.0e-5) {
            // Coincident: no direction to push along, so derive a deterministic one from the pair indices
            // so the same overlap separates the same way every tick.
            double ang = (i * 7 + j * 13) * 0.7;
            dx = Math.cos(ang);
            dy = 0.3 * Math.sin(ang * 1.7);
            dz = Math.sin(ang);
            d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx *= min * 0.001 / d;
            dy *= min * 0.001 / d;
            dz *= min * 0.001 / d;
            d = min * 0.001;
        }

        // Moving by dx * over shifts the pair by exactly min - d along its centre line, so
        // together the two spots reach the enforced distance in one step. With d = 0.6, min = 0.9
        // and equal softness, over is 0.5 and each spot moves 0.15.
        double over = (min - d) / d; // how far past-touching, as a fraction of the pair distance
        double shareA = ma / total, shareB = mb / total;
        // Push apart along the centre line; each side moves by its own yield share.
        a.x -= dx * over * shareA; a.y -= dy * over * shareA; a.z -= dz * over * shareA;
        b.x += dx * over * shareB; b.y += dy * over * shareB; b.z += dz * over * shareB;
    }

    /**
     * If a spot's Y is within the body's vertical band AND its XZ is inside the body column, push it
     * radially out so it clears the body. Spots above/below the band are already clear and skipped.
     */
    private static void outOfBody(Spot a, double bx, double y0, double y1, double bz, double clearR, int i) {
        // The vertical band is widened by the spot's radius, so a spot overlapping the top or
        // bottom still counts as inside.
        if (a.y < y0 - a.radius || a.y > y1 + a.radius) return; // above/below the body — already clear
        double r = clearR + a.radius;                           // distance needed from the body axis
        double dx = a.x - bx, dz = a.z - bz;
        double d2 = dx * dx + dz * dz;
        if (d2 >= r * r) return;                                // already clear laterally
        double d = Math.sqrt(d2);
        if (d < 1.0e-5) {                                       // exactly on the axis: push along a derived angle
            double ang = i * 1.1;
            dx = Math.cos(ang); dz = Math.sin(ang); d = 1.0;
        }
        // The spot is placed exactly on the ring at distance clearR + radius, and its Y is left
        // unchanged.
        a.x = bx + dx / d * r;                                  // slide radially out to the clear ring
        a.z = bz + dz / d * r;
    }

    /**
     * Smallest distance over summed radii across pairs that are not both pinned (1.0 = just touching).
     */
    public static double tightest(Spot[] spots, int count) {
        // With fewer than two spots, or only pinned pairs, no pair is checked and the result is
        // Double.MAX_VALUE.
        double worst = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (spots[i].pinned && spots[j].pinned) continue;
                double dx = spots[i].x - spots[j].x, dy = spots[i].y - spots[j].y, dz = spots[i].z - spots[j].z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                worst = Math.min(worst, d / (spots[i].radius + spots[j].radius));
            }
        }
        return worst;
    }
}
