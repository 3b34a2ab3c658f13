/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's
 * common config, reauthcore-common.toml.
 */
package com.alvevo.authcore;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CoreConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue MADNESS;
    public static final ForgeConfigSpec.DoubleValue COOLDOWN_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue DAMAGE_MULTIPLIER;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Authorities: madness, cooldowns and damage for every authority mod.").push("authorities");
        MADNESS = b.comment("Whether madness rises and falls at all (the game rule authMadness must allow it too).")
                .define("madness", true);
        COOLDOWN_MULTIPLIER = b.comment("Every ability cooldown is multiplied by this.")
                .defineInRange("cooldownMultiplier", 1.0, 0.0, 10.0);
        DAMAGE_MULTIPLIER = b.comment("Every authority's damage is multiplied by this, after compatibility.")
                .defineInRange("damageMultiplier", 1.0, 0.0, 10.0);
        b.pop();
        SPEC = b.build();
    }

    private CoreConfig() {
    }
}
