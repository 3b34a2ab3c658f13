/*
 * Stand-in for GeckoLib 4 (not served): the library's entry point.
 */
package software.bernie.geckolib;

public final class GeckoLib {
    private GeckoLib() {
    }

    public static void initialize() {
    }
}
