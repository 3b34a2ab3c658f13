/*
 * Replaces vanilla walking for the local player while mode 4 is on and the player is not swimming,
 * flying, riding or otherwise occupied. Each movement-input event reads WASD, sprint and jump,
 * then zeroes them in the input so vanilla adds nothing. It eases horizontal velocity toward a
 * heading scaled by leg count or mass flight. walk samples the ground under and ahead of the hull
 * and sets a vertical velocity that holds the feet LIFT plus the jump-built height above the best
 * surface. Static state carries the jump height and stuck tracking from one event to the next.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.cinema.client.InteractiveClient;
import com.alvevo.sloth.MassClimb;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Legs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side march movement: while march mode is on, the client turns WASD into its
 * own horizontal velocity and holds the player above the ground beneath it, rising
 * while jump is held.
 */
@Mod.EventBusSubscriber(
        modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientMarch {
    // Horizontal acceleration toward the wished velocity.
    public static double ACCEL = 0.30;
    // Height kept above the ground.
    public static double LIFT = 0.45;
    // Walking speed below six legs.
    private static final double SPEED_4 = 0.42;
    // Walking speed with six or more legs.
    private static final double SPEED_6 = 0.5;
    // Climb height below eight legs.
    private static final double CLIMB_MARCH = 3.0;
    // Sprint multiplier.
    private static final double RUN = 1.5;
    // Extra height gained while jump is held.
    private static double lifted;
    /**
     * Jump adds this much height per event, up to the climb limit; reaching 3.0 takes 25 held
     * events.
     */
    private static final double LIFT_STEP = 0.12;

    /**
     * A softer acceleration, used instead of ACCEL during mass flight.
     */
    private static final double ACCEL_MASS = 0.14;
    private static final double PROBE = 0.9;

    /**
     * Depth passed to the surface search when probing ahead for higher ground.
     */
    private static final double DOWN = 3.5;
    // Sample points under the hull: centre and four sides.
    private static final double[][] UNDER = {
            {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Events of pushing without moving before the server is told; resets to 0 the moment the
     * player moves.
     */
    private static final int STUCK_AFTER = 20;
    private static int stuckTicks;
    /**
     * Position at the previous event, used by stuck to measure horizontal movement.
     */
    private static Vec3 lastAt;

    private ClientMarch() {}

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's own input is taken over.
        if (!(event.getEntity() instanceof LocalPlayer player)
                || player != Minecraft.m_91087_().f_91074_) return;
        if (!ClientModes.isOn(SlothNetwork.MODE_MARCH) || !free(player)) return;
        Input input = event.getInput();
        // Read before the fields are zeroed, so the march still sees what was pressed.
        float fwd = input.f_108567_, str = input.f_108566_;
        boolean rising = input.f_108572_;
        // Take the input over from vanilla.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        player.m_6858_(false);
        boolean massFlight = ClientMass.on(player.m_19879_());
        int marchLegs = legs(player);
        // Mass flight uses 0.8 regardless of legs; otherwise six or more legs give 0.5 and fewer
        // give 0.42.
        double speed = massFlight ? 0.8
                : marchLegs >= 6 ? SPEED_6 : SPEED_4;
        double climbHeight = !massFlight && marchLegs < 8 ? CLIMB_MARCH : 5.0;
        // Sprint scales the chosen speed by RUN, e.g. 0.5 becomes 0.75.
        if (Minecraft.m_91087_().f_91066_.f_92091_.m_90857_()) {
            speed *= RUN;
        }
        Vec3 target = Vec3.f_82478_;
        if (fwd != 0.0F || str != 0.0F) {
            float yaw = player.m_146908_() * 0.017453292F;
            double sin = Mth.m_14031_(yaw);
            double cos = Mth.m_14089_(yaw);
            // The input is rotated by the view yaw; at yaw 0, forward 1 gives (0,0,1) and strafe 1
            // gives (1,0,0).
            target = new Vec3(str * cos - fwd * sin, 0.0, fwd * cos + str * sin);
            // Only vectors longer than 1 are normalized, so a diagonal press (length squared 2) is
            // not faster than a straight one.
            if (target.m_82556_() > 1.0) {
                target = target.m_82541_();
            }
            target = target.m_82490_(speed);
        }
        Vec3 velocity = player.m_20184_();
        double accel = massFlight ? ACCEL_MASS : ACCEL;
        // Counted as pushing only in mass flight with a real heading (length squared above 0.01).
        stuck(player, massFlight && target.m_82556_() > 0.01, speed);
        // Moves a fixed fraction toward the target per event: from 0 toward 0.5 at accel 0.3 gives
        // 0.15, then 0.255.
        double vx = velocity.f_82479_ + (target.f_82479_ - velocity.f_82479_) * accel;
        double vz = velocity.f_82481_ + (target.f_82481_ - velocity.f_82481_) * accel;
        // Holding jump builds height up to climbHeight; releasing it drains at the same 0.12 per
        // event down to 0.
        lifted = rising ? Math.min(climbHeight, lifted + LIFT_STEP) : Math.max(0.0, lifted - LIFT_STEP);
        walk(player, vx, vz, velocity, climbHeight);
    }

    /** Counts ticks of pushing without moving and tells the server while stuck. */
    private static void stuck(LocalPlayer player, boolean pushing, double speed) {
        Vec3 at = player.m_20182_();
        // The first call counts as moving a full speed, so it can never start a stuck count.
        double moved = lastAt == null ? speed : Math.hypot(at.f_82479_ - lastAt.f_82479_, at.f_82481_ - lastAt.f_82481_);
        lastAt = at;
        // Movement under 15% of speed counts as blocked; at speed 0.8 that is under 0.12 blocks.
        stuckTicks = pushing && moved < speed * 0.15 ? stuckTicks + 1 : 0;
        // Once 20 blocked events pass, input 14 is sent on every tenth: at 20, 30, 40 and so on.
        if (stuckTicks >= STUCK_AFTER && stuckTicks % 10 == 0) {
            SlothNetwork.sendInput(SlothNetwork.ACTION_MASS_STUCK, 0.0);
        }
    }

    /** Number of the player's hands serving as legs. */
    private static int legs(LocalPlayer player) {
        ClientHands.Set set = ClientHands.of(player.m_20148_());
        int count = 0;
        if (set != null) {
            for (ClientHands.Hand hand : set.hands()) {
                // A hand counts as a leg when the server gave it a leg index of 0 or more.
                if (hand.leg >= 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Applies the horizontal velocity and a vertical one that holds the player above the ground. */
    private static void walk(LocalPlayer player, double vx, double vz, Vec3 velocity, double climb) {
        MassClimb.World world = Legs.climbWorld(player.m_9236_(), player);
        Vec3 feet = player.m_20182_();
        double half = player.m_20205_() / 2.0;
        // Side samples sit 0.3 in from the hull edge; a hull 0.6 wide puts all five samples at the
        // centre.
        double side = Math.max(0.0, half - 0.3);
        double ground = Double.NaN;
        for (double[] at : UNDER) {
            double top = MassClimb.surface(world, feet.f_82479_ + at[0] * side, feet.f_82480_,
                    feet.f_82481_ + at[1] * side, 0.0, climb + 1.5);
            // The highest surface found among the five samples becomes the ground.
            if (!Double.isNaN(top) && (Double.isNaN(ground) || top > ground)) {
                ground = top;
            }
        }
        // With no ground found, the current vertical velocity is kept and only the horizontal part
        // is set.
        if (Double.isNaN(ground)) {
            player.m_20334_(vx, velocity.f_82480_, vz);
            player.f_19789_ = 0.0F;
            return;
        }
        double base = ground;
        Vec3 heading = new Vec3(vx, 0.0, vz);
        if (heading.m_82556_() > 0.0001) {
            // Look ahead for higher ground the player can climb onto and fit above.
            heading = heading.m_82541_();
            // Perpendicular to the heading in the horizontal plane, used to spread three probes
            // across the front of the hull.
            Vec3 across = new Vec3(-heading.f_82481_, 0.0, heading.f_82479_);
            Vec3 ahead = feet.m_82549_(heading.m_82490_(half + 0.3));
            for (int along = -1; along <= 1; along++) {
                Vec3 at = ahead.m_82549_(across.m_82490_(along * side));
                double top = MassClimb.surface(world, at.f_82479_, feet.f_82480_, at.f_82481_, climb + 0.6, DOWN);
                // A probe wins only if it is above the current base, no more than climb above the
                // ground, and the hull fits when raised to it; the last winner is the highest one.
                if (!Double.isNaN(top) && !(top <= base) && !(top - ground > climb + 0.001) && player.m_9236_()
                        .m_45756_(player, player.m_20191_().m_82386_(0.0, top + LIFT - feet.f_82480_, 0.0))) {
                    base = top;
                }
            }
        }
        // The wanted rise is measured from the feet: ground 64, feet 64 and no jump height give
        // 0.45 for MassClimb.rise.
        player.m_20334_(vx, MassClimb.rise(base + LIFT + lifted - feet.f_82480_), vz);
        player.f_19789_ = 0.0F;
    }

    /** The player is in a state where the march may drive movement. */
    private static boolean free(LocalPlayer player) {
        // Swimming, lava, climbing, gliding, flying, riding, spectating or an interactive session
        // all return false and leave vanilla movement alone.
        return !player.m_20069_() && !player.m_20077_() && !player.m_6147_() && !player.m_21255_()
                && !player.m_150110_().f_35935_ && !player.m_20159_() && !player.m_5833_()
                && !InteractiveClient.active();
    }
}
