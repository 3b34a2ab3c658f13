/*
 * Mirrors, per body id, which ragdoll parts are lost, which are bent and how far each is turned,
 * for client-side queries. accept replaces a body's entries wholesale from each message. Zero
 * masks and small turns remove map entries, so each any* query is just a key check. Part tests use
 * the part's ordinal as a bit index or an array index.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.Ragdoll;
import com.alvevo.sloth.SlothNetwork;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-body limb state mirrored from the server: lost parts and bent parts as
 * {@link Ragdoll.Part} bitmasks (bit = part ordinal), and per-part turn angles.
 */
public final class ClientLimbs {
    /**
     * Body id to the lost-part bitmask; a body with nothing lost has no entry.
     */
    private static final Map<Integer, Integer> LOST = new HashMap<>();
    /** body id -> turn angles, kept only while some part is turned at least 90 degrees. */
    private static final Map<Integer, int[]> TWIST = new HashMap<>();
    /** body id -> bent part bitmask. */
    private static final Map<Integer, Integer> BENT = new HashMap<>();
    /** body id -> turn angles of every part, at any magnitude. */
    private static final Map<Integer, int[]> TURNS = new HashMap<>();

    private ClientLimbs() {}

    public static void accept(SlothNetwork.LimbsMsg msg) {
        // Storing only non-zero masks keeps anyLost and anyBent equal to "some bit set".
        if (msg.lost() == 0) LOST.remove(msg.body());
        else LOST.put(msg.body(), msg.lost());
        if (msg.bent() == 0) BENT.remove(msg.body());
        else BENT.put(msg.body(), msg.bent());
        // Stored on every message, even when all turns are zero, so turnOf always reflects the
        // latest data.
        TURNS.put(msg.body(), msg.twist());
        boolean turned = false;
        for (int degrees : msg.twist()) if (Math.abs(degrees) >= 90) turned = true;
        // Kept only when at least one part reaches 90 degrees either way, so anyTwisted is a plain
        // key check.
        if (turned) TWIST.put(msg.body(), msg.twist());
        else TWIST.remove(msg.body());
    }

    /** A body's turn of one part (0 = unturned), at any magnitude. */
    public static int turnOf(int body, Ragdoll.Part part) {
        int[] turns = TURNS.get(body);
        // A missing body or a too-short array reads as 0 rather than throwing.
        return turns != null && turns.length > part.ordinal() ? turns[part.ordinal()] : 0;
    }

    /** True when a part is turned at least 90 degrees. */
    public static boolean isTwisted(int body, Ragdoll.Part part) {
        int[] turns = TWIST.get(body);
        return turns != null && turns.length > part.ordinal()
                && Math.abs(turns[part.ordinal()]) >= 90;
    }

    public static boolean anyTwisted(int body) {
        return TWIST.containsKey(body);
    }

    /** True when a part is bent. */
    public static boolean isBent(int body, Ragdoll.Part part) {
        Integer mask = BENT.get(body);
        // Bit test by ordinal: a part with ordinal 3 checks 1<<3 = 8.
        return mask != null && (mask & (1 << part.ordinal())) != 0;
    }

    public static boolean anyBent(int body) {
        return BENT.containsKey(body);
    }

    /** Whether the given body has lost the given part. */
    public static boolean hasLost(int body, Ragdoll.Part part) {
        Integer mask = LOST.get(body);
        return mask != null && (mask & (1 << part.ordinal())) != 0;
    }

    /** Both legs gone. */
    public static boolean legless(int body) {
        return hasLost(body, Ragdoll.Part.LEFT_LEG) && hasLost(body, Ragdoll.Part.RIGHT_LEG);
    }

    /** Whether the body lost anything. */
    public static boolean anyLost(int body) {
        return LOST.containsKey(body);
    }

    public static void forget() {
        // All four maps are cleared together, so no query reports a body from an earlier session.
        LOST.clear();
        TWIST.clear();
        BENT.clear();
        TURNS.clear();
    }
}
