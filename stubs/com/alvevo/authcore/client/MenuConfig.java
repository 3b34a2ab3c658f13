/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's
 * client config, reauthcore-client.toml (registered by ReAuthCore): the Gospel's theme, kept as
 * the boolean gospelNight since the Forge stand-in has no enum values.
 */
package com.alvevo.authcore.client;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MenuConfig {
    public enum GospelTheme { DAY, NIGHT }

    public static final ForgeConfigSpec SPEC;
    /** The Gospel in night colours (a switch in its settings). */
    static final ForgeConfigSpec.BooleanValue GOSPEL_NIGHT;
    public static final Supplier<GospelTheme> GOSPEL_THEME;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        GOSPEL_NIGHT = b.comment("The Gospel in night colours.").define("gospelNight", false);
        SPEC = b.build();
        GOSPEL_THEME = () -> GOSPEL_NIGHT.get() ? GospelTheme.NIGHT : GospelTheme.DAY;
    }

    private MenuConfig() {
    }

    /** The current value of a menu setting (a mod's config value or GOSPEL_THEME). */
    public static <T> T get(Supplier<T> value) {
        return value.get();
    }
}
