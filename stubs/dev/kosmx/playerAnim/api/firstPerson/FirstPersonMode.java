/*
 * Stand-in for playerAnimator (not served): how an animation shows in first person.
 */
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    THIRD_PERSON_MODEL,
    DISABLED
}
