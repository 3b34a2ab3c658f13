/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the shared
 * authority keys and, per key, the action each mod runs when its authority is the active one.
 * The client binds the key mappings and calls fire.
 */
package com.alvevo.authcore.api;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class AuthorityKeys {
    public enum Key { TAUNT, POWER }

    private static final Map<Key, Map<String, Runnable>> ACTIONS = new EnumMap<>(Key.class);

    private AuthorityKeys() {
    }

    /** The action run when key is pressed while an authority of modid is active; replaces an earlier one. */
    public static synchronized void register(Key key, String modid, Runnable action) {
        ACTIONS.computeIfAbsent(key, k -> new HashMap<>()).put(modid, action);
    }

    /** Runs the action modid registered for key; false when it registered none. */
    public static boolean fire(Key key, String modid) {
        Runnable action;
        synchronized (AuthorityKeys.class) {
            action = ACTIONS.getOrDefault(key, Map.of()).get(modid);
        }
        if (action == null) return false;
        action.run();
        return true;
    }
}
