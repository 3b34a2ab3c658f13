/*
 * Turns a hand's rank into a rest slot for each formation as {right, up, forward} offsets, with no
 * state of its own. The rank's remainder and quotient split it into a column or parity and a row.
 */
package com.alvevo.sloth.hands;

/**
 * Body poses as pure math. Each returns {right, up, forward}: the hand's rest slot relative to
 * the eye frame or torso frame at the given rank.
 */
public final class Formations {

    private Formations() {}

    /** The guard: pairs of hands out front, one high and one low, each pair further to the side. */
    public static double[] guard(int rank) {
        // Ranks pair up by rank / 2: even ranks sit high at 0.55 and odd ranks low at -0.35. Rank
        // 3, for example, gives right 1.6 and up -0.35.
        int side = rank / 2;
        double right = 0.85 + side * 0.75;
        double up = rank % 2 == 0 ? 0.55 : -0.35;
        return new double[] { right, up, 1.5 };
    }

    /** The wings: sweepback angling out from the back — flight. */
    public static double[] wings(int rank) {
        int row = rank / 6;
        // Six slots per row, 29 degrees apart starting at -18 degrees, with odd rows shifted by 14
        // degrees. Rank 7 is in row 1, at -18 + 29 + 14 = 25 degrees with reach 2.7.
        double angle = Math.toRadians(-18.0 + (rank % 6) * 29.0 + (row % 2) * 14.0);
        double reach = 1.75 + row * 0.95;
        return new double[] { 0.3 + reach * Math.cos(angle), 0.1 + reach * Math.sin(angle), -0.55 - row * 0.45 };
    }

    /** The fleet at rest: three wide beside the shoulder, held just behind the torso. */
    public static double[] ranks(int rank) {
        int col = rank % 3;
        int row = rank / 3;
        // Each column sits 0.15 further back than the last, so the outer hands trail behind.
        return new double[] { 0.75 + col * 0.55, -0.3 + row * 0.55, -0.35 - col * 0.15 };
    }

    /** The fan: out ahead, toward the thing being watched. */
    public static double[] fan(int rank) {
        int col = rank % 3;
        int row = rank / 3;
        // (row % 3) - 1 cycles the height through -0.7, 0 and 0.7 every three rows, while forward
        // keeps growing with each row.
        return new double[] { 0.35 + col * 0.72, ((row % 3) - 1) * 0.7, 2.4 + row * 0.75 };
    }

    /**
     * The orbit formation: the hands spread at different heights and reaches around the body.
     * {@code turn} is time in radians and drives a slow breathing of each slot.
     */
    public static double[] orbit(int rank, double turn) {
        // A slow wobble of reach, mirrored in height.
        double wobble = Math.sin(turn * 3.0 + rank * 1.7) * 0.12;
        // reach cycles every four ranks and height every five, so neighbouring ranks seldom share
        // both.
        double reach = 1.1 + (rank % 4) * 0.95 + wobble;
        double up = -0.6 + (rank % 5) * 0.8 - wobble;
        // Every four ranks step 0.9 further back, and odd ranks come 0.45 forward again.
        double forward = -0.5 - (rank / 4) * 0.9 + (rank % 2) * 0.45;
        return new double[] { reach, up, forward };
    }

    /** The pair formation: one fixed slot beside the body and a little behind it. */
    public static double[] pair() {
        return new double[] { 0.7, 0.0, -1.1 };
    }
}
