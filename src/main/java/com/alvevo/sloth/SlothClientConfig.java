/*
 * Builds a client-side Forge config spec with four boolean options: two for how watching behaves
 * and two for how the ordinary hands are drawn. Each option gets its key, its default and comment
 * lines for the config file.
 */
package com.alvevo.sloth;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-side settings for how the hands watch and look. */
public final class SlothClientConfig {

    /**
     * Assigned only after every option has been defined on the builder, so all four values belong
     * to this spec.
     */
    public static final ForgeConfigSpec SPEC;

    /** Whether watching also covers whoever you hit and whoever hits you. */
    public static final ForgeConfigSpec.BooleanValue WATCH_FOES;
    /** Watch style: false is Active, true is Passive. */
    public static final ForgeConfigSpec.BooleanValue WATCH_PASSIVE;

    /** The glowing outline on the ordinary hands. */
    public static final ForgeConfigSpec.BooleanValue HAND_GLOW;
    /** The aura rising off the ordinary hands. */
    public static final ForgeConfigSpec.BooleanValue HAND_AURA;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Defaults to true, so watching covers whoever you hit and whoever hits you unless the
        // player turns it off.
        WATCH_FOES = b.comment(
                "Watch also goes for whoever you hit and whoever hits you (players included),",
                "not only monsters. Also in the Gospel: Settings > Authorities.")
                .define("watchFoes", true);
        // Defaults to false, the Active style.
        WATCH_PASSIVE = b.comment(
                "Watch style. false = Active: four hands stand out and attack what comes close.",
                "true = Passive: nothing is out until something needs answering. Also in the Gospel.")
                .define("watchPassive", false);
        HAND_GLOW = b.comment("The glowing outline on the ordinary hands.")
                .define("handGlow", true);
        HAND_AURA = b.comment("The aura that rises off the ordinary hands.")
                .define("handAura", true);
        // Must stay last, because options defined on the builder after build() would not be part
        // of SPEC.
        SPEC = b.build();
    }

    /**
     * Holds only static settings and is never instantiated.
     */
    private SlothClientConfig() {}
}
