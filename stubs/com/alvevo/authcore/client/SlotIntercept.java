/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: client hooks
 * that may take a slot key press before it is sent, chosen by the ability name key on the slot.
 */
package com.alvevo.authcore.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public final class SlotIntercept {
    private static final Map<String, List<BooleanSupplier>> BY_NAME = new ConcurrentHashMap<>();

    private SlotIntercept() {
    }

    /** On a press of a slot holding the ability nameKey, interceptor runs; true takes the press. */
    public static void register(String nameKey, BooleanSupplier interceptor) {
        BY_NAME.computeIfAbsent(nameKey, k -> new CopyOnWriteArrayList<>()).add(interceptor);
    }

    /** Runs the interceptors of nameKey in order; true when one took the press. */
    static boolean taken(String nameKey) {
        for (BooleanSupplier interceptor : BY_NAME.getOrDefault(nameKey, List.of())) {
            if (interceptor.getAsBoolean()) return true;
        }
        return false;
    }
}
