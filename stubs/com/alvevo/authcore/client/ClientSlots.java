/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the key slots
 * of the local player's active variant, as the server last synced them.
 */
package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.List;

public final class ClientSlots {
    private ClientSlots() {
    }

    /** Slot by slot; empty before the first sync. */
    public static List<AuthNetwork.Slot> slots() {
        AuthNetwork.SyncMsg m = ClientMadness.last;
        return m == null ? List.of() : m.slots();
    }
}
