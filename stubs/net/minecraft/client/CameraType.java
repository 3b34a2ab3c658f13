/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): first person, or the camera behind or in front of the player.
 */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    /** isFirstPerson */
    public boolean m_90612_() { return this == FIRST_PERSON; }

    /** isMirrored */
    public boolean m_90613_() { return this == THIRD_PERSON_FRONT; }

    /** cycle */
    public CameraType m_90614_() { return values()[(ordinal() + 1) % 3]; }
}
