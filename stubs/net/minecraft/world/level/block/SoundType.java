/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a block's sounds; every block sounds alike
 * here.
 */
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType();

    /** getVolume */
    public float m_56773_() { return 1f; }

    /** getPitch */
    public float m_56774_() { return 1f; }

    /** getBreakSound */
    public SoundEvent m_56775_() { return SoundEvents.BLOCK; }

    /** getPlaceSound */
    public SoundEvent m_56777_() { return SoundEvents.BLOCK; }

    /** getHitSound */
    public SoundEvent m_56778_() { return SoundEvents.BLOCK; }
}
