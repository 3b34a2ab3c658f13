/*
 * Stand-in for playerAnimator (not served): which arms show in first person (the stand-in draws no
 * first person, so the choice is not kept).
 */
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
    public FirstPersonConfiguration setShowRightArm(boolean show) {
        return this;
    }

    public FirstPersonConfiguration setShowLeftArm(boolean show) {
        return this;
    }
}
