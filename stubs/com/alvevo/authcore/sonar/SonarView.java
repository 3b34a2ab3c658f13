/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the client's
 * sonar view. Only whether it is blinded is kept (the pings are not drawn, so Sonar.onPing is
 * left at the server's default).
 */
package com.alvevo.authcore.sonar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public final class SonarView {
    private static final List<BooleanSupplier> BLIND = new CopyOnWriteArrayList<>();

    private SonarView() {
    }

    /** The view is blind while test holds. */
    public static void blindWhen(BooleanSupplier test) {
        BLIND.add(test);
    }

    public static boolean blind() {
        for (BooleanSupplier test : BLIND) if (test.getAsBoolean()) return true;
        return false;
    }

    /** Drops what the view holds of the world left (nothing is kept). */
    public static void forget() {
    }
}
