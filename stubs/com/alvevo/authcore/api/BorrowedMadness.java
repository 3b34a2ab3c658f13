/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: callbacks a mod
 * registers for when its authority lends madness to its host, that is when madness added to the host
 * raises the host's madness stage (AuthData.addMadness calls lent).
 */
package com.alvevo.authcore.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public final class BorrowedMadness {
    private static final Map<String, List<BiConsumer<ServerPlayer, Double>>> BY_MOD = new ConcurrentHashMap<>();

    private BorrowedMadness() {
    }

    /** callback(host, taken): taken is the madness just added. */
    public static void onLend(String modid, BiConsumer<ServerPlayer, Double> callback) {
        BY_MOD.computeIfAbsent(modid, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Runs modid's callbacks for this host. */
    public static void lent(String modid, ServerPlayer host, double taken) {
        for (BiConsumer<ServerPlayer, Double> callback : BY_MOD.getOrDefault(modid, List.of())) {
            callback.accept(host, taken);
        }
    }
}
