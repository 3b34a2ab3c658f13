/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: tells renderers
 * whether the first-person hand pass is being drawn. The host draws no such pass, so it never is.
 */
package com.alvevo.authcore.client;

public final class AnimationPass {
    private AnimationPass() {
    }

    public static boolean firstPerson() {
        return false;
    }
}
