/*
 * Stand-in for playerAnimator (not served): one animation layer of a player.
 */
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();

    default void tick() {
    }
}
