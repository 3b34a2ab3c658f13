/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the sonar. A
 * body the registered tests call "deaf" hears the world only through the sonar, as pings its client
 * draws. The stand-in's clients draw no pings, so none are sent and the tests are not kept.
 */
package com.alvevo.authcore.sonar;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

public final class Sonar {
    private Sonar() {
    }

    /** Players for whom test holds listen through the sonar. */
    public static void deafWhen(Predicate<Player> test) {
    }

    /** Drops what the sonar holds of the player (nothing is kept). */
    public static void forget(Player player) {
    }
}
