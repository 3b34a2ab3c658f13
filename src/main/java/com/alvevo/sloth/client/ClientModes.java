/*
 * Mirrors the local player's mode toggles from the server, which replaces all of them on each
 * message. isOn maps mode indices to flags: 0 breaking, 1 gathering, 3 building and 4 march. Every
 * other index, including 2, reads guarding. optionOf gives translation keys for the two modes that
 * carry a second choice.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;

/**
 * The local player's persistent mode toggles, mirrored from the server
 * ({@link SlothNetwork.ModesMsg}).
 */
public final class ClientModes {
    private static boolean breaking;
    private static boolean gathering;
    private static boolean guarding;
    private static boolean building;
    private static boolean march;
    /**
     * Read only through optionOf, for mode 3.
     */
    private static boolean replacing;
    /**
     * Read only through optionOf, for mode 0.
     */
    private static boolean toolGated;

    private ClientModes() {}

    public static void accept(SlothNetwork.ModesMsg msg) {
        breaking = msg.breaking();
        gathering = msg.gathering();
        guarding = msg.guarding();
        building = msg.building();
        march = msg.march();
        replacing = msg.replacing();
        toolGated = msg.toolGated();
    }

    /**
     * The current choice label for modes that have one, or {@code null} for a plain
     * on/off mode.
     */
    public static String optionOf(int mode) {
        // Mode 3's label follows replacing and mode 0's follows toolGated; any other mode gets
        // null.
        if (mode == SlothNetwork.MODE_BUILD) {
            return replacing ? "reauthsloth.option.replace" : "reauthsloth.option.ignore";
        }
        if (mode == SlothNetwork.MODE_BREAK) {
            return toolGated ? "reauthsloth.option.tool_on" : "reauthsloth.option.tool_off";
        }
        return null;
    }

    /** Whether the given mode is on; unknown indices read the guard mode. */
    public static boolean isOn(int mode) {
        return switch (mode) {
            case SlothNetwork.MODE_BREAK -> breaking;
            case SlothNetwork.MODE_GATHER -> gathering;
            case SlothNetwork.MODE_BUILD -> building;
            case SlothNetwork.MODE_MARCH -> march;
            default -> guarding;
        };
    }
}
