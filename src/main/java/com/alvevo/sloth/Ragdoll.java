/*
 * Names the six body parts of a ragdoll, with COUNT matching the enum's six values.
 */
package com.alvevo.sloth;

/**
 * The ragdoll map — the parts a ragdolled body is made of.
 */
public final class Ragdoll {

    /** The number of parts. */
    public static final int COUNT = 6;

    /** The parts of the body. */
    public enum Part { TORSO, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }
    private Ragdoll() {}
}
