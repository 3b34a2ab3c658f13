/*
 * Decides where the mass can stand when climbing and how fast she rises, asking only the World
 * interface whether points are solid and where floors lie, so the rule runs without a live level.
 */
package com.alvevo.sloth;

/**
 * How the mass climbs up a face, against a small world query so the rule
 * needs no Minecraft behind it.
 */
public final class MassClimb {
    private MassClimb() {}

    public static final double HEIGHT = 5.0;

    public interface World {
        boolean solid(double x, double y, double z);

        /** The first floor top at or below {@code foot}, not below {@code min}. */
        double floorBelow(double x, double foot, double z, double min);
    }

    public static final double SPEED = 0.8;

    /** The fixed rise against a face higher than {@link #STEP}. */
    public static final double RISE = 0.26;

    private static final double STEP = 1.5;

    /**
     * The floor she would stand on above {@code (x, feet, z)}: the first
     * open space within {@code reach} blocks up, then the floor below it,
     * no lower than {@code drop} under the feet. NaN if it is solid all
     * the way.
     */
    public static double surface(World world, double x, double feet, double z, double reach, double drop) {
        double base = feet + 0.6;
        // Probes in 1-block steps from 0.6 above the feet, the reach included: feet 64 and reach 2
        // test 64.6, 65.6 and 66.6.
        for (double top = base; top <= base + reach; top += 1) {
            if (world.solid(x, top, z)) continue;
            return world.floorBelow(x, top, z, feet - drop);
        }
        return Double.NaN;
    }

    /**
     * Upward velocity for one tick against a face {@code delta} blocks up
     * ahead: {@link #RISE} above {@link #STEP}, else proportional and clamped.
     */
    public static double rise(double delta) {
        if (delta > STEP) return RISE;
        // Example: delta 1 gives 0.35, 1.5 is clamped to 0.45, and -2 is clamped to -0.5.
        return Math.max(-0.50, Math.min(0.45, delta * 0.35));
    }
}
