/*
 * Stand-in for GeckoLib 4 (not served): whether a controller keeps playing.
 */
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
