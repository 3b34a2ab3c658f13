/*
 * Mirrors the local player's meter from server messages and hands stage transitions to MeterBar.
 * When the server reports the meter as unknown, only the flag changes and the old values stay.
 * forget resets everything, including MeterBar and ClientDevotion.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;

/**
 * The local player's meter, mirrored from the server
 * ({@link SlothNetwork.MeterMsg}, {@link SlothNetwork.TransformMsg}).
 */
public final class ClientMeter {
    /** Whether the server last reported the meter as known. */
    private static boolean known;

    /** Current meter level. */
    public static double level;
    /** Current stage. */
    public static int stage;
    /** Pending value from the server, or -1 when none. */
    public static int pending = -1;
    /** Progress reported by the server. */
    public static float progress;

    private ClientMeter() {}

    /** Whether the meter is known. */
    public static boolean known() {
        return known;
    }

    public static void accept(SlothNetwork.MeterMsg msg) {
        known = msg.known();
        // An unknown meter keeps the last known level, stage, pending and progress as they were.
        if (!known) return;
        level = msg.level();
        stage = msg.stage();
        pending = msg.pending();
        progress = msg.progress();
    }

    public static void transform(SlothNetwork.TransformMsg msg) {
        // The stage held before the transition goes along with the new one.
        MeterBar.transform(msg.toStage(), stage);
    }

    /** Clear everything on disconnect. */
    public static void forget() {
        known = false;
        level = 0;
        stage = 0;
        pending = -1;
        progress = 0;
        MeterBar.forget();
        ClientDevotion.forget();
    }
}
