/*
 * Softens a landing multiplier: with two or more free hands, 2.0 becomes 0.8; otherwise unchanged.
 */
package com.alvevo.sloth;

public final class Spring {

    private Spring() {
    }

    /**
     * Scales the multiplier down to 40% when at least two hands are free to
     * take the landing.
     */
    public static float cushion(float multiplier, int freeHands) {
        return freeHands >= 2 ? multiplier * 0.4F : multiplier;
    }
}
