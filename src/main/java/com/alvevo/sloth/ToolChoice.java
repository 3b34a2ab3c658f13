package com.alvevo.sloth;

/**
 * Chooses a tool from plain arrays, with Minecraft taken out of it so it can be tested on its own.
 */
public final class ToolChoice {
    private ToolChoice() {}

    /**
     * Picks the index of the tool to use. Only tools faster than a bare hand count, and with
     * {@code silkOnly} only silk touch ones. If any counting tool gets the drops, only those
     * are considered.
     *
     * @param speed
     *        Dig speed of each tool on the block.
     * @param left
     *        Durability left, {@link Integer#MAX_VALUE} for tools that do not wear.
     * @param fastest
     *        On: speed decides, durability breaks ties. Off: durability decides, speed breaks ties.
     * @return the chosen index, or {@code fallback} when no tool counts
     */
    public static int pick(float[] speed, int[] left, boolean[] silk, boolean[] enough,
                            int fallback, boolean fastest, boolean silkOnly) {
        boolean anyEnough = false;
        for (int i = 0; i < speed.length; i++) {
            if (counts(i, speed, silk, silkOnly) && enough[i]) anyEnough = true;
        }
        int best = -1;
        for (int i = 0; i < speed.length; i++) {
            if (!counts(i, speed, silk, silkOnly)) continue;
            if (anyEnough && !enough[i]) continue;
            if (best < 0 || better(i, best, speed, left, fastest)) best = i;
        }
        return best < 0 ? fallback : best;
    }

    /** Faster than a bare hand, and silk touched where that is required. */
    private static boolean counts(int i, float[] speed, boolean[] silk, boolean silkOnly) {
        return speed[i] > 1.0F && (!silkOnly || silk[i]);
    }

    private static boolean better(int i, int best, float[] speed, int[] left, boolean fastest) {
        if (fastest) {
            return speed[i] > speed[best]
                    || (speed[i] == speed[best] && left[i] > left[best]);
        }
        return left[i] > left[best]
                || (left[i] == left[best] && speed[i] > speed[best]);
    }
}
