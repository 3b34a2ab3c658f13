/*
 * Defines the Sloth options as one ForgeConfigSpec assembled in the static initializer, where
 * sections are pushed and popped on a single builder so each key lands in its table. Small helpers
 * fix the shape of each kind of value: move toggles default to on, tick values range from 0 to
 * 72000 and damage values from 0 to 200. Once the spec is built, ability ids are tied to their
 * toggles through Abilities.registerToggle. Callers read cooldowns through cooldown, which applies
 * the core multiplier, and damage through hit, which only converts to float.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.CoreConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Sloth config: move toggles, cooldowns, damage, limbs, effects, affinity,
 * visibility and severing.
 *
 * <p>Every move and mode here can be switched off on its own. A bar move that is off
 * stays on the bar but does nothing and says so; a mode that is off cannot be switched on.
 */
public final class SlothConfig {
    /**
     * Assigned last in the static initializer, after every value below has been defined on the
     * same builder.
     */
    public static final ForgeConfigSpec SPEC;

    // === moves: the bar ========================================================

    public static final ForgeConfigSpec.BooleanValue GOSPEL_QUESTS;
    /**
     * Defined in the effects table, not in the moves table beside which it is declared; it
     * defaults to true.
     */
    public static final ForgeConfigSpec.BooleanValue GOSPEL_TAKES_HANDS;

    /**
     * Bar move toggles are all made by move, so each defaults to on and lives in the moves table.
     */
    public static final ForgeConfigSpec.BooleanValue MOVE_REACH;
    public static final ForgeConfigSpec.BooleanValue MOVE_BARRAGE;
    public static final ForgeConfigSpec.BooleanValue MOVE_PALM;
    public static final ForgeConfigSpec.BooleanValue MOVE_UPPERCUT;
    public static final ForgeConfigSpec.BooleanValue MOVE_LOVE_ACT;
    public static final ForgeConfigSpec.BooleanValue MOVE_DISSECTION;
    public static final ForgeConfigSpec.BooleanValue MOVE_TAUNT;

    // === modes =================================================================

    public static final ForgeConfigSpec.BooleanValue MODE_BREAK;
    /**
     * The mode toggles share the moves table with the bar moves; their keys end in _mode.
     */
    public static final ForgeConfigSpec.BooleanValue MODE_BUILD;
    public static final ForgeConfigSpec.BooleanValue MODE_GATHER;
    public static final ForgeConfigSpec.BooleanValue MODE_GUARD;
    /** Four hands carrying you like a spider, climbing up to two blocks. */
    public static final ForgeConfigSpec.BooleanValue MODE_MARCH;

    // === the body you woke up in ================================================

    /** Planting a finger in a creature and waking up in its body when you die. */
    public static final ForgeConfigSpec.BooleanValue FINGERS;
    /** Using the powers of the body you woke up in. */
    public static final ForgeConfigSpec.BooleanValue MORPH_POWERS;

    // === Invisible Providence ==================================================

    public static final ForgeConfigSpec.BooleanValue MOVE_PROVIDENCE_REACH;
    /**
     * Stored as providence_punch in the moves table and on by default.
     */
    public static final ForgeConfigSpec.BooleanValue MOVE_PROVIDENCE_PUNCH;

    // === cooldowns, in ticks, times the multiplier in reauthcore-common.toml ====

    public static final ForgeConfigSpec.IntValue BARRAGE_COOLDOWN;
    /**
     * These hold raw ticks; read them through cooldown so that the core multiplier is applied.
     */
    public static final ForgeConfigSpec.IntValue PALM_COOLDOWN;
    public static final ForgeConfigSpec.IntValue UPPERCUT_COOLDOWN;
    public static final ForgeConfigSpec.IntValue DISSECTION_COOLDOWN;
    public static final ForgeConfigSpec.IntValue TAUNT_COOLDOWN;
    /** Cooldown of the grapple. */
    public static final ForgeConfigSpec.IntValue GRAPPLE_COOLDOWN;

    /** Damage of one barrage fist, before compatibility and the global multiplier. */
    public static final ForgeConfigSpec.DoubleValue BARRAGE_HIT;

    /** Whether the Gospel may name another player to hunt, in multiplayer with PvP on. */
    public static final ForgeConfigSpec.BooleanValue BOUNTY;

    /** The most fists one Barrage can send. */
    public static final ForgeConfigSpec.IntValue BARRAGE_MAX;
    /**
     * Stored as watchHand, default 3 half-hearts, with the 0 to 200 range from hearts.
     */
    public static final ForgeConfigSpec.DoubleValue GUARD_HIT;
    /**
     * Stored as slamPerSpeed, default 4, with the same 0 to 200 range.
     */
    public static final ForgeConfigSpec.DoubleValue SLAM_HIT;

    // === limbs =================================================================

    public static final ForgeConfigSpec.BooleanValue LIMBS_GROW_BACK;
    /** Seconds before a torn limb grows back, if it does at all. */
    public static final ForgeConfigSpec.IntValue GROW_BACK_SECONDS;

    // === the feel ==============================================================

    public static final ForgeConfigSpec.BooleanValue FITS;
    public static final ForgeConfigSpec.BooleanValue VOICES;

    /** Invisible Providence's price: the screen fading to black and the slowness
     *  that follows. Off, the hand is still pulled back - only the blackout
     *  and the slowness are spared. */
    public static final ForgeConfigSpec.BooleanValue PROVIDENCE_BLACKOUT;

    /** Client: hide the item in your hands while the Authority has the body. */
    public static final ForgeConfigSpec.BooleanValue HIDE_HELD_ITEM;

    /**
     * Read by SlothCompatibility.onDeath for kills whose source has the Unseen Hands damage type;
     * at the default false, those kills skip the Sloth cost.
     */
    public static final ForgeConfigSpec.BooleanValue HAND_KILLS_COST_SLOTH;
    /**
     * Stored as unseenFromAuthorities in the visibility table, default false.
     */
    public static final ForgeConfigSpec.BooleanValue UNSEEN_FROM_AUTHORITIES;

    // === severing ========================================================

    /** Damage an out hand takes before it is cut, in half-hearts (20 = a player's
     *  life). 0 turns severing off. */
    public static final ForgeConfigSpec.DoubleValue HAND_HEALTH;
    /** Ticks before a severed hand can come out again. */
    public static final ForgeConfigSpec.IntValue CUT_COOLDOWN;

    static {
        // One builder serves the whole spec, so every push needs its matching pop, or the keys
        // that follow would nest inside the wrong table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The comment is attached to the moves table itself, before push opens it.
        b.comment("Turn single moves off. A bar move that is off stays on the bar but does",
                "nothing and says so; a mode that is off cannot be switched on.")
                .push("moves");
        MOVE_REACH = move(b, "reach", "Reach: sending a hand out (the base of almost everything).");
        MOVE_BARRAGE = move(b, "barrage", "Strike: Volley, Swarm, Colossus, Legion.");
        MOVE_PALM = move(b, "palm", "Palm: walking on the hands.");
        MOVE_UPPERCUT = move(b, "uppercut", "Uppercut.");
        MOVE_LOVE_ACT = move(b, "love_act", "Move: Spring, March, Mass.");
        MOVE_DISSECTION = move(b, "dissection",
                "Dissection: right click with a humanoid in hand - a scene where you tear, twist and snap its limbs.");
        MOVE_TAUNT = move(b, "taunt", "The taunt pose.");
        MODE_BREAK = move(b, "break_mode", "Break mode: the hands dig out a box you draw.");
        MODE_BUILD = move(b, "build_mode", "Build mode: the hands fill a box you draw.");
        MODE_GATHER = move(b, "gather_mode", "Gather mode: the hands pick up items around you.");
        MODE_GUARD = move(b, "guard_mode", "Guard mode: hands standing watch and hitting what comes close.");
        MODE_MARCH = move(b, "march_mode", "March: four hands carry you like a spider, climbing up to two blocks.");
        // Fingers and morph powers are also defined in the moves table, on by default.
        FINGERS = move(b, "fingers", "Fingers: planting a finger in a creature and waking up in its body when you die.");
        MORPH_POWERS = move(b, "morph_powers", "Using the powers of the body you woke up in.");
        MOVE_PROVIDENCE_REACH = move(b, "providence_reach", "Invisible Providence (Virtue): its single hand.");
        MOVE_PROVIDENCE_PUNCH = move(b, "providence_punch", "Invisible Providence (Virtue): the punch.");
        // Closes moves, so the next push opens a sibling table rather than a child.
        b.pop();

        b.comment("How long each move waits, in ticks. Twenty ticks are one second.",
                "Zero means no wait at all. The global multiplier is in reauthcore-common.toml.")
                .push("cooldowns");
        // Defaults in ticks at twenty a second: barrage 300 is 15 seconds, palm 30 is 1.5 seconds
        // and grapple 25 is 1.25 seconds.
        BARRAGE_COOLDOWN = ticks(b, "barrage", 300);
        PALM_COOLDOWN = ticks(b, "palm", 30);
        UPPERCUT_COOLDOWN = ticks(b, "uppercut", 200);
        DISSECTION_COOLDOWN = ticks(b, "dissection", 200);
        TAUNT_COOLDOWN = ticks(b, "taunt", 40);
        GRAPPLE_COOLDOWN = ticks(b, "grapple", 25);
        b.pop();

        b.comment("Base damage, in half-hearts, BEFORE compatibility and the global multiplier",
                "(both in reauthcore-common.toml).",
                "The barrage throws eight punches: eight times this number is the full hit,",
                "and at eight a player in full diamond takes about nine hearts from it.")
                .push("damage");
        // The default is 8 half-hearts per fist, so eight fists give 64 before compatibility and
        // the multiplier.
        BARRAGE_HIT = hearts(b, "barrageFist", 8.0);
        // BOUNTY and BARRAGE_MAX are not damage values, but they are defined while the damage
        // table is open, so their keys sit there.
        BOUNTY = b.comment("The Gospel may name another player to hunt, in multiplayer with PvP on.")
                .define("bounty", true);
        // Range 1 to 16, default 8; values outside that range fail the spec's range check.
        BARRAGE_MAX = b.comment("Most fists a held Barrage can send (it also stops at the hands you have free).")
                .defineInRange("barrageMaxFists", 8, 1, 16);
        GUARD_HIT = hearts(b, "watchHand", 3.0);
        SLAM_HIT = hearts(b, "slamPerSpeed", 4.0);
        b.pop();

        b.comment("Limbs torn off in a Dissection.").push("limbs");
        // Defaults to false, so growBackSeconds only matters once this is switched on.
        LIMBS_GROW_BACK = b.comment("If false (default), a torn limb stays torn. If true, every lost",
                "limb grows back after growBackSeconds from the last one lost.")
                .define("limbsGrowBack", false);
        // Range 1 to 86400 seconds, one day at the top; the default 300 is five minutes.
        GROW_BACK_SECONDS = b.comment("Seconds before lost limbs grow back, when limbsGrowBack is true.")
                .defineInRange("growBackSeconds", 300, 1, 86400);
        b.pop();

        b.comment("Effects that are part of Sloth's feel rather than its power.").push("effects");
        // All five effect toggles default to true and use define directly rather than move.
        GOSPEL_QUESTS = b.comment("Petelgeuse's orders in the Gospel. If false nobody is given any: no pages, no",
                "bounty, nothing to fail, and hands already taken come back.")
                .define("gospelQuests", true);
        GOSPEL_TAKES_HANDS = b.comment("Failing an order takes hands away. If false it still costs the madness.")
                .define("gospelTakesHands", true);
        FITS = b.comment("Sloth's fits: now and then the madness freezes you, makes you bleed or",
                "scrambles your cooldowns. The core's generic madness is separate.")
                .define("fits", true);
        VOICES = b.comment("The lines the Authority speaks in your place, and the two voice files.",
                "Turning them off keeps the gestures and the fits: only the speech", "goes away, not the mechanics.")
                .define("voices", true);
        PROVIDENCE_BLACKOUT = b.comment("Invisible Providence's price: holding the hand out too long fades the screen",
                "to black and slows you. If false, the hand is still pulled back when the",
                "time runs out, but the screen and your legs are left alone.")
                .define("providenceBlackout", true);
        // Marked for the client only in its text; it is defined in this same spec as everything
        // else.
        HIDE_HELD_ITEM = b.comment("Client: the item in your hand is hidden while the Authority poses your body.")
                .define("hideHeldItemWhilePosing", true);
        b.pop();

        b.comment("How the Sloth affinity moves.").push("affinity");
        // The only value in the affinity table.
        HAND_KILLS_COST_SLOTH = b.comment("If false (default), a kill made by your Unseen Hands does not lower your Sloth:",
                        "the hands did the work, not you. If true, it counts like a kill with your own arms.")
                .define("handKillsCostSloth", false);
        b.pop();

        b.comment("Who sees the Unseen Hands.").push("visibility");
        UNSEEN_FROM_AUTHORITIES = b.comment("If false (default), whoever carries an Authority or Return by Death sees the hands, as",
                        "always. If true, nobody but their bearer does: whoever holds a Divine Protection that",
                        "sees what is hidden (Wind Reading, First Sight, Far Sight, the Sword Saint) sees a",
                        "faint outline and the air bending; everyone else only the air bending.")
                .define("unseenFromAuthorities", false);
        b.pop();

        b.comment("The hands can be cut off.").push("severing");
        // The range starts at 0 because 0 is the off value, unlike growBackSeconds, which starts
        // at 1.
        HAND_HEALTH = b.comment("Damage an out hand takes before it is cut, in half-hearts (20 = a player's life);",
                        "a bigger hand has more, by its size. 0 = the hands cannot be cut.")
                .defineInRange("handHealth", 20.0, 0.0, 1000.0);
        // The default 600 ticks is thirty seconds; the 72000 ceiling matches the one in ticks.
        CUT_COOLDOWN = b.comment("Ticks before a hand that was cut off can come out again.")
                .defineInRange("cutCooldown", 600, 0, 72000);
        b.pop();

        // Built only after every section has been popped, so the spec holds the full tree.
        SPEC = b.build();

        // Each call ties an ability id to one toggle, and several ids share a toggle: the barrage
        // toggle alone governs the next nine ids.
        gate("reach", MOVE_REACH);
        gate("volley", MOVE_BARRAGE);
        gate("swarm", MOVE_BARRAGE);
        gate("colossus", MOVE_BARRAGE);
        gate("legion", MOVE_BARRAGE);
        gate("sweep", MOVE_BARRAGE);
        gate("slam", MOVE_BARRAGE);
        gate("love_act", MOVE_BARRAGE);
        gate("pierce", MOVE_BARRAGE);
        gate("delirium", MOVE_BARRAGE);
        gate("palm", MOVE_PALM);
        gate("uppercut", MOVE_UPPERCUT);
        // Spring, march and mass all follow MOVE_LOVE_ACT.
        gate("spring", MOVE_LOVE_ACT);
        gate("march", MOVE_LOVE_ACT);
        gate("mass", MOVE_LOVE_ACT);
        gate("providence_reach", MOVE_PROVIDENCE_REACH);
    }

    private SlothConfig() {
    }

    /**
     * Only the key and the comment vary; every move toggle defaults to true.
     */
    private static ForgeConfigSpec.BooleanValue move(ForgeConfigSpec.Builder b, String key, String comment) {
        return b.comment(comment).define(key, true);
    }

    /** One ability under one toggle. */
    private static void gate(String ability, ForgeConfigSpec.BooleanValue toggle) {
        // Passing toggle::get makes the core read the current value each time it asks, not once
        // while this class loads.
        Abilities.registerToggle(
                ResourceLocation.m_135820_("reauthsloth:" + ability),
                toggle::get);
    }

    private static ForgeConfigSpec.IntValue ticks(ForgeConfigSpec.Builder b, String key, int def) {
        // 0 to 72000 ticks, which is one hour at twenty ticks a second; 0 means no wait.
        return b.defineInRange(key, def, 0, 72000);
    }

    private static ForgeConfigSpec.DoubleValue hearts(ForgeConfigSpec.Builder b, String key, double def) {
        // 0 to 200 half-hearts, which is a hundred hearts.
        return b.defineInRange(key, def, 0.0, 200.0);
    }

    /** A cooldown as the core wants it: in ticks, times the one multiplier. */
    public static int cooldown(ForgeConfigSpec.IntValue value) {
        // Rounds to the nearest tick after applying the core multiplier: barrage 300 at 1.5 gives
        // 450, while grapple 25 at 0.5 gives 12.5 and rounds to 13.
        return (int) Math.round(value.get() * CoreConfig.COOLDOWN_MULTIPLIER.get());
    }

    /** The configured damage, in half-hearts. */
    public static float hit(ForgeConfigSpec.DoubleValue value) {
        // Only unboxes and narrows to float; compatibility and the global multiplier are not
        // applied here.
        return value.get().floatValue();
    }
}
