/*
 * Drives a timed script of mod actions against a live server as a boot-time smoke run. tick() is
 * called with the server; it waits until a player is online, takes the first as the tester, builds
 * the schedule once through script(), then on each tick advances a clock, pulses any held key and
 * runs every step now due. Steps are queued with at() and hold(), whose gaps add up into absolute
 * ticks, and they all share the static tester, clock and hold state. A failing step is logged and
 * listed without stopping the rest, and the last step ends the process.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.cinema.Interactive;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.Palm;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.SpringKey;
import com.alvevo.sloth.hands.Strike;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Runs a scripted pass over the mod when the server boots with a SLOTH_SMOKE
 * environment variable, with the first player online as the tester, and
 * reports each step to the server log. Without the variable nothing happens.
 *
 * Each step runs on the tick loop at its scheduled tick. The script unbinds
 * at the end, and once every step has run the process is halted.
 */
public final class SmokeTest {

    /**
     * Read once at class load, so the variable must be present when the server process starts;
     * only its presence counts, never its value.
     */
    private static final boolean ON = System.getenv("SLOTH_SMOKE") != null;

    /**
     * One scheduled action: at is the absolute clock tick on which it becomes due, and name is
     * what the log shows.
     */
    private record Step(int at, String name, Runnable action) {
    }

    /**
     * Filled in rising order of at, which lets tick() walk it with a single index.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Names of steps that threw; a name can appear more than once, as with the repeated mobs step.
     */
    private static final List<String> PROBLEMS = new ArrayList<>();
    private static ServerPlayer player;
    /**
     * Ticks counted since the tester was found; the first counted tick is 1.
     */
    private static int clock;
    /**
     * Index of the first step not yet run.
     */
    private static int next;
    /**
     * Running total of gaps, used only while script() builds the list.
     */
    private static int cursor;
    // The key the script is holding down: held() pulses its action every
    // tick while a hold lasts.
    private static String holding;

    private SmokeTest() {
    }

    static void tick(MinecraftServer server) {
        if (!ON) {
            return;
        }
        // The tester is picked on the first tick with anyone online, and the script is built only
        // then, so the step lambdas can read player.
        if (player == null) {
            List<ServerPlayer> players = server.m_6846_().m_11314_();
            if (players.isEmpty()) {
                return;
            }
            player = players.get(0);
            script();
            SlothMod.LOGGER.info("SMOKE start, {} steps", STEPS.size());
        }

        clock++;
        // Pulse the held key before running the steps that are due.
        if (holding != null) {
            held();
        }
        // Runs every step whose tick has come, so steps falling due on the same tick all run here,
        // in list order.
        while (next < STEPS.size() && STEPS.get(next).at() <= clock) {
            Step step = STEPS.get(next++);
            // A RuntimeException only marks this step and later steps still run; other throwables
            // leave tick().
            try {
                step.action().run();
                SlothMod.LOGGER.info("SMOKE ok    {}", step.name());
            } catch (RuntimeException broken) {
                PROBLEMS.add(step.name());
                SlothMod.LOGGER.error("SMOKE FAIL  " + step.name(), broken);
            }
        }

        // Reached on the tick the last step runs; the problem list is only logged and the exit
        // status is 0 either way.
        if (next >= STEPS.size()) {
            SlothMod.LOGGER.info("SMOKE done, {} problems: {}", PROBLEMS.size(), PROBLEMS);
            // halt stops the JVM at once without running shutdown hooks.
            Runtime.getRuntime().halt(0);
            next = Integer.MAX_VALUE >> 1;
            STEPS.clear();
        }
    }

    /**
     * Every script command goes through here, dispatched from the tester's f_8924_ field with a
     * source built from the tester and the value 4.
     */
    private static void command(String text) {
        player.f_8924_.m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), text);
    }

    /**
     * The gap counts from the previous step, not from the start: at(40, ...) then at(20, ...)
     * schedules ticks 40 and 60. The list stays in rising order as long as every gap is zero or
     * more.
     */
    private static void at(int gap, String name, Runnable action) {
        cursor += gap;
        STEPS.add(new Step(cursor, name, action));
    }

    /** A pulse for one held key. */
    private static void held() {
        // Called once per tick from tick() while holding is set; any other value, such as "none",
        // pulses nothing, which turns a hold into a plain press and wait.
        switch (holding) {
            case "strike" -> Strike.barrageHeld(player);
            case "spring" -> SpringKey.springHeld(player);
            case "move" -> Legs.moveHeld(player);
            default -> {
                // Nothing to pulse.
            }
        }
    }

    private static void hold(int gap, String name, Runnable press, String what, int ticks) {
        // A hold is a press, then the held action pulsed each tick until the
        // release.
        at(gap, name + " press", () -> {
            press.run();
            holding = what;
        });
        // ticks counts from the press. Worked example: the volley hold after the mobs step at 65
        // presses at 85 and releases at 100, with pulses on ticks 86 to 100, 15 in all. The press
        // tick gets none because its pulse ran before holding was set, and the release tick gets
        // one because its pulse runs before holding is cleared.
        at(ticks, name + " release", () -> holding = null);
    }

    private static void mobs() {
        // Six zombies on a circle of radius 4 around the tester, at its height; steps of 1.05
        // radians cover 0 to 5.25, about one full turn. Locale.ROOT keeps the decimal point a dot
        // in the command text whatever the server locale.
        for (int i = 0; i < 6; i++) {
            double angle = i * 1.05;
            command(String.format(Locale.ROOT, "summon minecraft:zombie %.1f %.1f %.1f",
                    player.m_20185_() + Math.sin(angle) * 4.0,
                    player.m_20186_(),
                    player.m_20189_() + Math.cos(angle) * 4.0));
        }
    }

    /** Nearest living entity to the tester, to grab with the reach hand. */
    private static LivingEntity nearestMob() {
        // Keeps the living entity with the smallest m_20280_ value against the tester inside the
        // box grown by 16.0 around the tester's block, skipping the tester itself; null when there
        // is none.
        LivingEntity best = null;
        for (LivingEntity e : player.m_9236_().m_45976_(
                LivingEntity.class, new AABB(player.m_20183_()).m_82400_(16.0))) {
            if (e != player && (best == null || e.m_20280_(player) < best.m_20280_(player))) {
                best = e;
            }
        }
        return best;
    }

    /**
     * Built once, after the tester is known. Cumulative ticks at the start: bind 40, stage 0 at
     * 60, mobs at 65, volley press at 85.
     */
    private static void script() {
        // ── arrival ─────────────────────────────────────────────────────────
        at(40, "bind", () -> {
            // The effect commands give amplifier 4 for 600 seconds, with particles hidden, so the
            // tester outlasts the mob waves.
            command("gamemode survival @s");
            command("effect give @s minecraft:resistance 600 4 true");
            command("effect give @s minecraft:regeneration 600 4 true");
            command("auth bind " + player.m_36316_().getName() + " reauthsloth:sloth");
            command("sloth test path mad");
        });
        at(20, "stage 0", () -> command("sloth test stage 0"));
        at(5, "mobs", SmokeTest::mobs);

        // ── the volley ─────────────────────────────────────────────────────
        hold(20, "volley", () -> Strike.barrageDown(player), "strike", 15);

        // ── wheel, spring, guard, reach, palm ──────────────────────────────
        at(60, "wheel opens", () -> SlothNetwork.sendMove(player, SlothNetwork.MOVE_OPEN_WHEEL, 0F));
        at(10, "wheel closes", () -> SlothNetwork.sendMove(player, SlothNetwork.MOVE_NONE, 0F));
        // "none" matches no case in held(), so this press gets no pulses and is released one tick
        // later.
        hold(20, "spring tap", () -> SpringKey.springDown(player), "none", 1);
        hold(60, "spring held", () -> SpringKey.springDown(player), "spring", 50);
        // Guard, palm and march toggles come in pairs, so each mode is switched back before the
        // next section.
        at(100, "watch passive", () -> HandModes.toggleGuard(player));
        at(30, "watch off", () -> HandModes.toggleGuard(player));
        at(20, "reach", () -> Reach.summon(player, 1F));
        at(20, "recall", () -> Reach.recall(player));
        at(20, "palm", () -> Palm.palmPressed(player));
        at(60, "palm off", () -> Palm.palmPressed(player));
        // Empty steps only make the schedule wait; this one leaves 40 ticks after the palm is
        // switched off before stage 1.
        at(40, "palm over", () -> {
        });

        // ── stage 1 ─────────────────────────────────────────────────────────
        at(20, "stage 1", () -> command("sloth test stage 1"));
        at(60, "mobs", SmokeTest::mobs);
        hold(20, "swarm", () -> Strike.barrageDown(player), "strike", 50);
        at(80, "march on", () -> Legs.marchPressed(player));
        at(60, "watch active", () -> HandModes.toggleGuard(player));
        at(60, "march off", () -> Legs.marchPressed(player));

        // ── stage 2 ─────────────────────────────────────────────────────────
        at(60, "stage 2", () -> command("sloth test stage 2"));
        at(60, "mobs", SmokeTest::mobs);
        hold(20, "barrage on II", () -> Strike.barrageDown(player), "strike", 20);
        // The flag is set true before the colossus hold and false right after its press, so that
        // barrage press runs with it on.
        at(60, "sneak", () -> player.m_20260_(true));
        hold(5, "colossus", () -> Strike.barrageDown(player), "strike", 45);
        at(5, "stand", () -> player.m_20260_(false));
        at(120, "march 6", () -> Legs.marchPressed(player));
        at(80, "march off", () -> Legs.marchPressed(player));
        at(40, "mobs", SmokeTest::mobs);

        // ── the dissection: grab a mob, pull, twist, end ───────────────────
        at(10, "grab", () -> {
            LivingEntity prey = nearestMob();
            if (Reach.summon(player, 1F) && prey != null) {
                Hands.Hand grabbed = Reach.working(player);
                grabbed.state = Hands.HOLDING;
                grabbed.heldId = prey.m_19879_();
                grabbed.deploy = 0;
            }
        });
        at(10, "dissection", () -> Dissection.start(player));
        at(30, "dissection pull", () -> Dissection.smokePull(player, Ragdoll.Part.LEFT_ARM));
        at(60, "dissection twist", () -> Dissection.smokeTwist(player, Ragdoll.Part.RIGHT_LEG));
        at(30, "dissection end", () -> Interactive.stop(player, Interactive.End.DONE));

        // ── stage 3 ─────────────────────────────────────────────────────────
        at(60, "stage 3", () -> command("sloth test stage 3"));
        at(60, "mobs", SmokeTest::mobs);
        at(10, "sneak", () -> player.m_20260_(true));
        hold(5, "legion", () -> Strike.barrageDown(player), "strike", 40);
        at(60, "legion focus", () -> Strike.barrageDown(player));
        at(5, "stand", () -> player.m_20260_(false));
        // Waits 320 ticks after the stand step before the mass hold.
        at(320, "legion over", () -> {
        });
        // Uses the move pulse in held(); movePressed is called three times across mass, out of the
        // mass and mass off.
        hold(20, "mass", () -> Legs.movePressed(player), "move", 25);
        at(120, "frenzy", () -> Strike.barrageDown(player));
        at(20, "out of the mass", () -> Legs.movePressed(player));
        hold(10, "mass off", () -> Legs.movePressed(player), "move", 25);

        // ── quests ──────────────────────────────────────────────────────────
        at(60, "quests", () -> command("sloth test quests list"));
        at(5, "quest do", () -> command("sloth test quests do tear"));
        at(5, "quest fail", () -> command("sloth test quests fail 0"));
        at(5, "hands lost", () -> command("sloth test hands lost 12"));
        at(5, "layout", () -> command("sloth test layout"));
        at(5, "hands back", () -> command("sloth test hands lost 0"));

        // ── exit clean: stop every job, leave the bind ─────────────────────
        at(5, "stop all",
                () -> HandPool.of(player).stopAll(player, HandJob.EndReason.CANCELLED));
        at(40, "unbind", () -> command("auth unbind " + player.m_36316_().getName()));
        // The final empty step leaves 60 ticks after the unbind before tick() logs the summary and
        // halts.
        at(60, "end", () -> {
        });
    }
}
