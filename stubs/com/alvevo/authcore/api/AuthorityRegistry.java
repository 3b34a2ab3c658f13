/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: every registered
 * authority by id.
 */
package com.alvevo.authcore.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class AuthorityRegistry {
    private static final Map<ResourceLocation, Authority> BY_ID = Collections.synchronizedMap(new LinkedHashMap<>());

    private AuthorityRegistry() {
    }

    public static void register(Authority authority) {
        if (BY_ID.putIfAbsent(authority.id(), authority) != null) {
            throw new IllegalStateException("Authority " + authority.id() + " is already registered");
        }
    }

    /** The authority, or null when none has that id. */
    public static Authority get(ResourceLocation id) {
        return id == null ? null : BY_ID.get(id);
    }
}
