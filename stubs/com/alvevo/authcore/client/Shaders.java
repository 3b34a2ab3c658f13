/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: whether a
 * shader pack is in use. The host has none.
 */
package com.alvevo.authcore.client;

public final class Shaders {
    private Shaders() {
    }

    public static boolean inUse() {
        return false;
    }
}
