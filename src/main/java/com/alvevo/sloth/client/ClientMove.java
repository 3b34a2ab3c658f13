/*
 * Client-side movement driver for Sloth's flight modes. The server pushes a mode and a value
 * through accept. On each movement-input update, onInput clears or damps the local player's input
 * and then drives the player by mode: from a PalmFlight built from the look vector (modes 1 and
 * 2), from a SpringArc launch array stepped in place (mode 4), or with a small backward lean plus
 * an arc preview (mode 3). The static fields mode, value, palm, flight and age are shared by all
 * handlers, and accept is the one place that resets them on a mode change. Pointer mode replays
 * the same SpringArc as the launch, clipping each segment against blocks and marking the path and
 * the landing spot with dust particles.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.hands.PalmFlight;
import com.alvevo.sloth.hands.SpringArc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Sloth's flight, steered by <i>look direction</i>: the player's own
 * movement input is suppressed or damped while a mode is active.
 */
@SuppressWarnings({"null", "removal"})
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientMove {

    /** How many steps the pointer traces along the launch arc. */
    private static final int ARC_STEPS = 120;
    /** Backward push applied each tick in pointer mode. */
    private static final double LEAN_BACK = 0.02;

    /** 0 off, 1 and 2 palm flight, 3 pointer, 4 launch; 5 only opens the picker. */
    private static int mode = 0;
    // Passed as the last argument to SpringArc.launch in both the launch (mode 4) and the pointer
    // preview (mode 3). It is refreshed by every accept, even when the mode is unchanged.
    private static float value;
    /** Palm flight state, kept while switching between modes 1 and 2. */
    private static PalmFlight palm;
    /** The one launch that is still in the air, stepped rather than restarted per tick. */
    private static double[] flight;
    // Counts input updates since the last mode change. accept resets it to 0 and onInput
    // increments it before any mode logic, so the first tick of a mode sees 1. It drives the
    // launch grace period (age > 4) and the pointer throttle (even ages only).
    private static int age;

    private ClientMove() {}

    /** A mode update from the server; mode 5 opens the mode picker instead. */
    public static void accept(int newMode, float newValue) {
        // Mode 5 returns before mode and value are stored, so whatever mode is running keeps
        // running. The picker opens only when no screen is currently shown.
        if (newMode == 5) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ == null) {
                mc.m_91152_(new ModeWheelScreen());
            }
            return;
        }
        // A repeated message for the current mode only refreshes value: age, palm and flight
        // persist, so a repeated mode 4 update does not restart a launch in progress.
        if (newMode != mode) {
            age = 0;
            // Only a change into mode 2 keeps the palm state. Any other change, including into
            // mode 1, clears it, so onInput seeds a fresh PalmFlight from the look at that moment.
            if (newMode != 2) {
                palm = null;
            }
            // A mode change drops any launch arc still in flight.
            flight = null;
        }
        // Storing 0 here makes onInput return at once and flying() report false.
        mode = newMode;
        value = newValue;
    }

    /** Whether palm flight (mode 1) is active. */
    public static boolean onPalm() {
        return mode == 1;
    }

    /** While one of the player's hands is in state 25, the walk animation is overridden. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Hands are looked up by the rendered entity's UUID; a player with no hand set is left
        // untouched.
        ClientHands.Set set = ClientHands.of(event.getEntity().m_20148_());
        if (set == null) {
            return;
        }
        for (ClientHands.Hand hand : set.hands()) {
            // Hands at or below size 0.05 are skipped. Because the test is written as a negation,
            // any other size value, NaN included, passes.
            if (hand.state == 25 && !(hand.size <= 0.05f)) {
                event.getEntity().f_267362_.m_267566_(0.0f, 1.0f);
                event.getEntity().f_267362_.m_267566_(0.0f, 1.0f);
                // The first qualifying hand ends the scan, so the override is applied once per
                // render regardless of how many hands qualify.
                return;
            }
        }
    }

    // Runs on every movement-input update, but only for the client's own player and only while a
    // mode is active.
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (mode == 0 || !(event.getEntity() instanceof LocalPlayer player)
                || player != Minecraft.m_91087_().f_91074_) {
            return;
        }
        Input in = event.getInput();
        // Incremented before branching, so pointer() in mode 3 draws on ages 2, 4, 6 and so on,
        // and a launch cannot end before its fifth update.
        age++;
        Vec3 look = player.m_20154_();

        // Both palm modes zero the two input axes and clear the input flag, so only the look
        // direction steers.
        if (mode == 1 || mode == 2) {
            in.f_108567_ = 0.0f;
            in.f_108566_ = 0.0f;
            in.f_108572_ = false;

            // Seeded from the look vector on the first palm tick after the palm state was cleared.
            if (palm == null) {
                palm = new PalmFlight(look.f_82479_, look.f_82480_, look.f_82481_);
            }
            // The mode == 2 flag is the only difference between the two palm modes here. The
            // collision flag f_19862_ is reported to palm after the step, so its effect shows from
            // the next tick.
            palm.step(look.f_82479_, look.f_82480_, look.f_82481_, mode == 2);
            if (player.f_19862_) {
                palm.bumped();
            }
            // The palm direction times its speed is written fresh each tick, replacing whatever
            // motion the player had.
            player.m_20334_(palm.x * palm.speed, palm.y * palm.speed, palm.z * palm.speed);
            player.f_19789_ = 0.0f; // no fall damage builds up while flying
            // Once moving, the body turns to face the way it travels; while
            // nearly still the turn holds, so it cannot spin in place.
            if (palm.speed > 0.05) {
                // Below speed 0.05 the last body yaw is kept. Otherwise the yaw is atan2(-x, z) in
                // degrees: travel along +z gives 0, and travel along +x gives atan2(-1, 0) = -90.
                player.f_20883_ = (float) Math.toDegrees(Math.atan2(-palm.x, palm.z));
            }
        } else if (mode == 3) {
            // Pointer mode keeps a fifth of the player's input, so full forward input of 1.0
            // becomes 0.2.
            in.f_108567_ *= 0.2f;
            in.f_108566_ *= 0.2f;
            // The input flag is cleared unless m_20069_ reports true, in which case the player's
            // own setting is left as is.
            if (!player.m_20069_()) {
                in.f_108572_ = false;
            }
            // Lean back against the horizontal look direction.
            Vec3 flat = look.m_82542_(1.0, 0.0, 1.0);
            // When looking nearly straight up or down the horizontal part is almost zero and has
            // no usable direction, so no lean is applied. Otherwise it is scaled to length 0.02
            // against the look and added every tick: looking due +z adds (0, 0, -0.02).
            if (flat.m_82556_() > 1e-6) {
                flat = flat.m_82541_().m_82490_(-LEAN_BACK);
                player.m_20256_(player.m_20184_().m_82520_(flat.f_82479_, 0.0, flat.f_82481_));
            }
            // The preview is drawn after the lean is added, from the player's position at that
            // point.
            pointer(player, look);
        } else if (mode == 4) {
            // As in palm flight, input is fully cleared so the launch alone moves the player.
            in.f_108567_ = 0.0f;
            in.f_108566_ = 0.0f;
            in.f_108572_ = false;
            // The arc is computed once at launch and then stepped.
            if (flight == null) {
                // The first launch tick uses SpringArc.launch's result unchanged; later ticks step
                // the same array in place, and elements 0 to 2 are used as this tick's motion.
                flight = SpringArc.launch(look.f_82479_, look.f_82480_, look.f_82481_, value);
            } else {
                SpringArc.step(flight);
            }
            // A launch ends on the ground or in water, after a brief grace
            // so it can actually leave the surface.
            if (age > 4 && (player.m_20096_() || player.m_20069_())) {
                // Ending here sets mode to 0 directly, without going through accept, so flight
                // stays set. The next accept with a different mode clears it, which makes a later
                // launch start fresh.
                mode = 0;
                return;
            }
            // A wall stops the horizontal travel.
            if (player.f_19862_) {
                // Only the horizontal components are zeroed, and they are zeroed in the stored
                // flight array itself, so the vertical part of the arc carries on.
                flight[0] = 0.0;
                flight[2] = 0.0;
            }
            player.m_20334_(flight[0], flight[1], flight[2]);
        }
    }

    /**
     * Trace the launch arc from the player's position and mark the first
     * block it meets with a print; dots mark the arc on the way.
     */
    private static void pointer(LocalPlayer player, Vec3 look) {
        // Drawing on even ages only halves the number of ray clips and particles.
        if (age % 2 != 0) {
            return;
        }
        // A fresh array from the same launch function as mode 4, so the preview follows the path a
        // launch with the current look and value would take.
        double[] v = SpringArc.launch(look.f_82479_, look.f_82480_, look.f_82481_, value);
        Vec3 at = player.m_20182_();
        // The trace is capped at 120 segments; an arc that meets no block within them draws dots
        // only and no print.
        for (int step = 0; step < ARC_STEPS; step++) {
            Vec3 next = at.m_82520_(v[0], v[1], v[2]);
            // Each segment is clipped against block colliders, and with Fluid.ANY any fluid also
            // stops the arc, which matches the launch ending in water.
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(at, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
            // The first block hit places the print at the exact hit location and ends the trace.
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                print(player, hit.m_82450_(), v);
                return;
            }
            // A dot on every fourth segment (steps 0, 4, up to 116) gives at most 30 dots per
            // trace.
            if (step % 4 == 0) {
                player.m_9236_().m_7106_(POINT, next.f_82479_, next.f_82480_, next.f_82481_, 0.0, 0.0, 0.0);
            }
            at = next;
            SpringArc.step(v);
        }
    }

    // Colour and size of the arc dots, smaller (0.7) than the print's particles.
    private static final DustParticleOptions POINT = new DustParticleOptions(new Vector3f(0.6f, 0.24f, 1.0f), 0.7f);

    /** A clawed print on the surface the arc found. */
    private static void print(LocalPlayer player, Vec3 at, double[] v) {
        // A frame on the surface: the arc's flat heading is forward, and
        // across follows from it (left of forward = (-f_z, f_x)).
        double flat = Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        // When the arc is falling almost straight down (horizontal speed below 1e-4) its heading
        // is meaningless, so forward defaults to +z.
        double fx = flat < 1e-4 ? 0.0 : v[0] / flat;
        double fz = flat < 1e-4 ? 1.0 : v[2] / flat;
        // The side axis is (-fz, fx): a forward of (0, 1) gives a side of (-1, 0).
        double sx = -fz;
        double sz = fx;
        // Particles sit 0.1 above the hit point so they show on top of the surface.
        double y = at.f_82480_ + 0.1;
        // Palm.
        for (double a = -0.45; a <= 0.45; a += 0.3) {
            // The palm grid nominally steps 0.3 across from -0.45 and 0.25 forward from -0.45 to
            // 0.30, giving 4 by 4 dots.
            for (double b = -0.45; b <= 0.30; b += 0.25) {
                player.m_9236_().m_7106_(PRINT, at.f_82479_ + sx * a + fx * b, y,
                        at.f_82481_ + sz * a + fz * b, 0.0, 0.0, 0.0);
            }
        }
        // Fingers, extending forward from the palm.
        double[] across = {-0.5, -0.17, 0.17, 0.5};
        // The middle two fingers reach further. Each finger runs from 0.45 in steps of 0.2, so a
        // reach of 0.6 nominally gives dots at 0.45, 0.65, 0.85 and 1.05.
        double[] reach = {0.6, 0.85, 0.85, 0.6};
        for (int f = 0; f < 4; f++) {
            for (double b = 0.45; b <= 0.45 + reach[f]; b += 0.2) {
                player.m_9236_().m_7106_(PRINT, at.f_82479_ + sx * across[f] + fx * b, y,
                        at.f_82481_ + sz * across[f] + fz * b, 0.0, 0.0, 0.0);
            }
        }
        // The thumb, angled out to the side.
        for (double t = 0.0; t <= 0.7; t += 0.2) {
            // The thumb runs along a slanted line on the positive side axis, from (0.55, -0.10) at
            // t = 0 to about (1.09, 0.26) at t = 0.6.
            double a = 0.55 + t * 0.9;
            double b = -0.10 + t * 0.6;
            player.m_9236_().m_7106_(PRINT, at.f_82479_ + sx * a + fx * b, y,
                    at.f_82481_ + sz * a + fz * b, 0.0, 0.0, 0.0);
        }
    }

    // A brighter, larger (1.0) dust than the arc dots, used for every dot of the print.
    private static final DustParticleOptions PRINT = new DustParticleOptions(new Vector3f(0.75f, 0.40f, 1.0f), 1.0f);

    /** Whether any movement mode is active. */
    public static boolean flying() {
        // mode never holds 5, because accept returns before storing it, so this is true for modes
        // 1 to 4 and any other nonzero mode received.
        return mode != 0;
    }

    static float lerpRoll(float was, float to) {
        // The blend factor 0.15 is fixed here; callers supply only the previous and target values.
        return Mth.m_14179_(0.15f, was, to);
    }
}
