/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the vanilla sounds the mod plays, known
 * here by their field only.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BLOCK = sound("block");
    public static final SoundEvent f_11668_ = sound("f_11668_");
    public static final SoundEvent f_11692_ = sound("f_11692_");
    public static final SoundEvent f_11705_ = sound("f_11705_");
    public static final SoundEvent f_11708_ = sound("f_11708_");
    public static final SoundEvent f_11852_ = sound("f_11852_");
    public static final SoundEvent f_11893_ = sound("f_11893_");
    public static final SoundEvent f_11912_ = sound("f_11912_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_12018_ = sound("f_12018_");
    public static final SoundEvent f_12031_ = sound("f_12031_");
    public static final SoundEvent f_12313_ = sound("f_12313_");
    public static final SoundEvent f_12316_ = sound("f_12316_");
    public static final SoundEvent f_12317_ = sound("f_12317_");
    public static final SoundEvent f_12323_ = sound("f_12323_");
    public static final SoundEvent f_12346_ = sound("f_12346_");
    public static final SoundEvent f_12386_ = sound("f_12386_");
    public static final SoundEvent f_12387_ = sound("f_12387_");
    public static final SoundEvent f_12388_ = sound("f_12388_");
    public static final SoundEvent f_12389_ = sound("f_12389_");
    public static final SoundEvent f_12441_ = sound("f_12441_");
    public static final SoundEvent f_12514_ = sound("f_12514_");
    public static final SoundEvent f_12517_ = sound("f_12517_");
    public static final SoundEvent f_12601_ = sound("f_12601_");
    public static final SoundEvent f_215762_ = sound("f_215762_");
    public static final SoundEvent f_215769_ = sound("f_215769_");
    public static final SoundEvent f_215771_ = sound("f_215771_");

    private SoundEvents() {
    }

    private static SoundEvent sound(String field) {
        // Each id's path is the field's own name in the minecraft namespace, not the sound's name
        // in Minecraft.
        return new SoundEvent(new ResourceLocation("minecraft", field));
    }
}
