/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a sound's id; the stand-in host plays no
 * sound, it prints the id.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation id) {
    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation id) {
        return new SoundEvent(id);
    }
}
