/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): general helpers.
 */
package net.minecraft;

public final class Util {
    /** The host's clock: the stand-in plays time tick by tick, each tick 50 ms, not at the wall's pace. */
    public static long millis;

    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds */
    public static long m_137550_() {
        return millis;
    }
}
