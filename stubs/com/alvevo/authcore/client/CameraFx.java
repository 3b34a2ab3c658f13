/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: camera effects
 * of a renderer that is not rebuilt; a stand-in that does nothing.
 */
package com.alvevo.authcore.client;

public final class CameraFx {
    private CameraFx() {
    }

    /** Shakes the camera for ticks at strength (not drawn). */
    public static void shake(int ticks, float strength) {
    }
}
