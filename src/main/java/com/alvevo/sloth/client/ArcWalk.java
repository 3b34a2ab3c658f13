package com.alvevo.sloth.client;

/**
 * The walk along an arm's curve, separated from the geometry that fills in around it.
 *
 * <p>Given the distance travelled at each sample of a curve, this finds which segment holds a
 * requested distance and how far into that segment it lies, so a point anchored on the walk sits
 * on the line that is drawn.</p>
 *
 * <p>Pure Java, no Minecraft types, covered by a checked main.</p>
 */
public final class ArcWalk {
    private ArcWalk() {}

    /**
     * Which segment of a curve contains this arm-length. {@code travelled[i]} is the arm-length at
     * sample {@code i}, so the answer indexes {@code [i, i + 1]}. The last sample is never returned,
     * because a caller may read one past the index.
     */
    public static int segmentFor(double[] travelled, double want) {
        int last = travelled.length - 2;
        if (last < 0) return 0;
        int i = 0;
        while (i < last && travelled[i + 1] < want) i++;
        return i;
    }

    /**
     * How far through that segment the point sits, from {@code 0} at the lower sample to {@code 1}
     * at the upper. Clamped, so a request past the walk's length reads as the end, not past it.
     */
    public static double fractionInto(double[] travelled, int index, double want) {
        double len = travelled[index + 1] - travelled[index];
        if (len < 1e-9) return 0;
        double f = (want - travelled[index]) / len;
        return f < 0 ? 0 : Math.min(f, 1);
    }

    public static void main(String[] args) {
        // A walk of five samples each a unit apart. Every length it can be asked for must land on a
        // real segment, and reading index + 1 must stay inside the array.
        double[] even = { 0, 1, 2, 3, 4 };
        check(segmentFor(even, 4.0) == 3, "the end of the curve stays in bounds");
        check(segmentFor(even, 99.0) == 3, "past the end stays in bounds too");
        check(segmentFor(even, 0.0) == 0, "the start is the first segment");
        check(segmentFor(even, 2.5) == 2, "a point inside picks the segment before it");

        // Evenly spaced lengths over many sample counts, and every requested length: the segment
        // read is always [index, index + 1] and the fraction is always between them.
        for (int samples = 2; samples <= 40; samples++) {
            double[] walked = new double[samples];
            for (int i = 0; i < samples; i++) walked[i] = i * 0.37;
            double whole = walked[samples - 1];
            for (int n = 0; n <= 30; n++) {
                double want = whole * n / 30;
                int index = segmentFor(walked, want);
                check(index >= 0 && index + 1 < samples, "index + 1 is always readable");
                double frac = fractionInto(walked, index, want);
                check(frac >= 0 && frac <= 1, "the fraction stays between the two samples");
            }
        }

        // A curve that collapsed to a point has no length to fill, but must not break.
        double[] flat = { 0, 0, 0 };
        check(segmentFor(flat, 0.0) == 0, "a curve of no length still answers");
        check(fractionInto(flat, 0, 0.0) == 0, "no length means no fraction");

        System.out.println("ArcWalk: all checks passed.");
    }

    private static void check(boolean condition, String what) {
        if (!condition) throw new AssertionError(what);
    }
}
