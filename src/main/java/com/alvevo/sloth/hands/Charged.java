/*
 * Contract for a spell that gathers while a key is held: held runs once per tick, release throws
 * what has gathered, and count and cap report how many have gathered and the most that can.
 */
package com.alvevo.sloth.hands;

import net.minecraft.server.level.ServerPlayer;

/** A spell that throws more of itself the longer it is held. */
public interface Charged {
    /** Whether a charge is building. */
    boolean charging();

    /** One tick of holding. */
    void held(ServerPlayer player, int ticks);

    /** Let go: throw whatever gathered. */
    int release(ServerPlayer player);

    /** How many have gathered. */
    int count();

    /** The most that can gather. */
    int cap();

    /**
     * The default ignores the new cap, so only implementations that override it change their
     * limit.
     */
    default void cap(int hands) {}
}
