/*
 * Turns a player's spare hands into legs. There are two walking modes: a march with 4, 6 or 8 feet
 * planted around the body, and a larger stage-3 mass form with eight legs, a grown box, trampling,
 * block clearing, a stomp, a maul and a crouch-then-leap. All per-player state sits in static maps
 * and sets keyed by UUID and shared across players: march cooldown, mass membership, leap timings,
 * stuck windows and trample contacts. keepMarching is the upkeep pass: it keeps face and mass in
 * step, advances the leap, trims and fills legs, and in mass tramples and clears. Each hand in leg
 * state 11 is then run by tickSprint and tickMassLeg, which either play out a job set by task() or
 * walk the foot through its MassGait leg toward targets found by massGround.
 */
package com.alvevo.sloth.hands;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.Plough;
import com.alvevo.authcore.world.TempBlocks;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.Hands;
import com.alvevo.sloth.MassClimb;
import com.alvevo.sloth.MassGait;
import com.alvevo.sloth.Moveset;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothConfig;
import com.alvevo.sloth.SlothDamage;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.entity.UnseenHandEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Walking on the hands: the march legs, the mass form, and the mass's stomp, maul and leap.
 */
public final class Legs {
    /** Exhaustion added each tick the mass walks. */
    public static final float MASS_HUNGER = 0.03f;
    /** March foot layouts by leg count: {angle around the body, distance out}. */
    public static final float[][] MARCH_FEET_4 = {
        {50f, 3f}, {-50f, 3f}, {130f, 3f}, {-130f, 3f}
    };

    /**
     * Same {angle, distance} format for six legs, in mirrored pairs; keepMarching sends a positive
     * angle to side -1 and a negative one to side 1.
     */
    public static final float[][] MARCH_FEET_6 = {
        {42f, 3.1f}, {-42f, 3.1f}, {90f, 3.2f}, {-90f, 3.2f}, {138f, 3.1f}, {-138f, 3.1f}
    };
    /**
     * Eight-leg march layout, used at stage 3 while not in the mass form.
     */
    public static final float[][] MARCH_FEET_8 = {
        {32f, 3.2f}, {-32f, 3.2f}, {72f, 3.3f}, {-72f, 3.3f},
        {108f, 3.3f}, {-108f, 3.3f}, {148f, 3.2f}, {-148f, 3.2f}
    };
    /** Hand scale of a march leg. */
    public static final float MARCH_HAND_SIZE = 1.05F;

    /**
     * Height added above the surface found for a march foot in massGround; holdGround subtracts
     * the same 0.09 to get back to the ground.
     */
    public static final double MARCH_WRIST_UP = 0.09;
    /** Ticks between march strikes at nearby foes. */
    public static final int MARCH_STRIKE_EVERY = 20;

    /** Ticks before march can be started again after stopping. */
    public static final int MARCH_READY_AFTER = 40;

    /**
     * The player's box is grown by this much on every side when marchStrike looks for foes.
     */
    public static final double MARCH_STRIKE_RANGE = 2.0;
    /**
     * Multiplier on Strike.barrageHit() for a march strike.
     */
    public static final float MARCH_STRIKE = 0.4F;

    /**
     * Game tick before which marchPressed ignores a press to start marching; marchOff sets it to
     * now plus MARCH_READY_AFTER.
     */
    public static final Map<UUID, Long> MARCH_READY = new java.util.HashMap<>();

    /** Flip marching. Starting it cancels a palm in progress. */
    public static boolean toggleMarch(ServerPlayer player) {
        // With the mode disabled in config nothing changes and false comes back, which also makes
        // enterMass back out.
        if (!SlothConfig.MODE_MARCH.get()) {
            return false;
        }
        // The result of HandModes.toggle is taken as whether marching is now on.
        boolean on = HandModes.toggle(Hands.MARCH_MODE, player);
        if (on) {
            Palm.cancelPalm(player);
            // One upkeep pass right away fills the legs this tick instead of waiting for the next.
            keepMarching(player);
        } else {
            // Turning off releases every hand in leg state.
            stopSprint(player);
        }
        return on;
    }

    /**
     * Checks membership only; keepMarching is what drops marching when the config or the hands no
     * longer allow it.
     */
    public static boolean marching(Player player) {
        return Hands.MARCH_MODE.contains(player.m_20148_());
    }

    /** Stand back up, even mid-Mass. */
    public static void marchPressed(ServerPlayer player) {
        // A press while marching always stands back up with a cooldown; the next upkeep then
        // leaves the mass too, since mass needs marching.
        if (marching(player)) {
            marchOff(player);
            Hands.say(player, "reauthsloth.palm.stand");
            return;
        }
        // Still cooling down from the last stop: the press is ignored silently.
        Long ready = MARCH_READY.get(player.m_20148_());
        if (ready != null && player.m_9236_().m_46467_() < ready) {
            return;
        }
        // Marching needs at least four free hands to stand on.
        int reserve = Hands.available(player);
        // A player with fewer than four free hands gets a message and marching is not started.
        if (reserve < 4) {
            Hands.say(player, "reauthsloth.hand.none_left");
            return;
        }
        // Marching is off at this point, so toggleMarch turns it on unless the config disables the
        // mode.
        if (!toggleMarch(player)) {
            return;
        }
        Hands.say(player, "reauthsloth.palm.walk");
        SlothNetwork.sendModes(player);
    }

    /**
     * Stores the tick of the press so moveHeld can tell a hold from a tap.
     */
    public static void movePressed(ServerPlayer player) {
        HandKeys.keyDown(Hands.MOVE_PRESSES, player.m_20148_(), player.m_9236_().m_46467_());
    }

    /** Holding the move key switches the mass form on or off. */
    public static void moveHeld(ServerPlayer player) {
        // HandKeys.keyHeld decides whether the key has been held long enough since the tick
        // movePressed stored.
        if (!HandKeys.keyHeld(Hands.MOVE_PRESSES, player.m_20148_(), player.m_9236_().m_46467_())) {
            return;
        }
        // massed also needs stage 3, so the choice between leaving and entering follows stage as
        // well as MASS_MODE.
        if (massed(player)) {
            leaveMass(player);
        } else {
            enterMass(player);
        }
    }

    /* ---- the mass ---- */

    public static final Set<UUID> MASS_MODE = new HashSet<>();

    /**
     * The mass always asks for eight legs, one per MASS_FEET entry.
     */
    public static final int MASS_LEGS = 8;
    /**
     * {angle, distance} per mass foot; tickMassLeg sets each home at distance minus 1.12, so the
     * front pair sits 2.72 out.
     */
    public static final float[][] MASS_FEET = {
        {45f, 3.84f}, {-45f, 3.84f}, {79f, 4.08f}, {-79f, 4.08f},
        {108f, 4.05f}, {-108f, 4.05f}, {139f, 4.42f}, {-139f, 4.42f}
    };
    /**
     * Same value as the 1.12 that tickMassLeg takes off every foot's distance.
     */
    public static final double MASS_WRIST_BACK = 1.12;
    /**
     * Same value as the 0.35 lift massGround and the leg jobs give mass feet above a surface.
     */
    public static final double MASS_WRIST_UP = 0.35;
    /**
     * Same value as the 1.08 literal used for mass hand sizes in tickMassLeg and keepMarching.
     */
    public static final float MASS_HAND_SIZE = 1.08F;

    /** Tick each player's leap took off. */
    public static final Map<UUID, Long> MASS_LEAP = new HashMap<>();

    /**
     * Tick before which massLeap ignores a press; set to now plus MASS_LEAP_COOLDOWN as soon as a
     * leap is pressed.
     */
    public static final Map<UUID, Long> MASS_LEAP_READY = new HashMap<>();

    /** Stomp cooldown and stomp task length, in ticks. */
    public static final int MASS_STOMP_READY = 20;

    public static final int MASS_PIN_LIFE = 80;

    /**
     * Most legs maul asks legsFor for; legsFor also stops at six busy legs in all.
     */
    public static final int MAUL_HANDS = 6;

    /**
     * Length of each maul leg's job. The mark is reached at age 17 and the job ends at age 65,
     * leaving 48 pin ticks, which is six beats of MAUL_BEAT.
     */
    public static final int MAUL_LIFE = 65;
    public static final int MAUL_FLIGHT = 12;
    /**
     * Ticks in one beat cycle; a maul leg strikes each time its beat count wraps to 0.
     */
    public static final int MAUL_BEAT = 8;
    /**
     * An unmarked job this long or longer runs as a crush (wind-up, slam, stomp at age 14):
     * massStomp's 20-tick job crushes, while marchStrike's 12-tick job arcs and stomps when it
     * ends.
     */
    public static final int CRUSH_LIFE = 20;

    /**
     * Per player: {Long tick the crouch ends, Vec3 launch velocity}; tickMassLeap casts the two
     * entries in that order.
     */
    public static final Map<UUID, Object[]> MASS_LEAP_CROUCH = new HashMap<>();
    /**
     * massLeap spreads the distance over sixteen ticks, and tickMassLeap forces a landing after
     * three times this, 48 ticks.
     */
    public static final int MASS_LEAP_TICKS = 16;

    /**
     * Measured from the press, so the crouch and the flight count toward it.
     */
    public static final int MASS_LEAP_COOLDOWN = 80;
    /**
     * A mark farther from the player than this ends the job; compared squared, 576.
     */
    public static final double MAUL_LOSES = 24.0;
    /**
     * Length of the look ray that picks the leap's target.
     */
    public static final double MASS_LEAP_RANGE = 12.0;

    /** Box the mass grows to. */
    public static final float MASS_WIDTH = 2.7f;

    /**
     * Height of the mass box; massResize's search for a free spot uses it together with
     * MASS_WIDTH.
     */
    public static final float MASS_HEIGHT = 2.6f;
    /** Eye height of the mass. */
    public static final float MASS_EYE = 1.62f;

    /** How close to a block edge a planted foot must be to grip it. */
    public static final double MARCH_EDGE_REACH = 0.45;

    /** How far back from the edge the wrist is held, per hand size. */
    public static final double MARCH_EDGE_WRIST = 0.57;

    /**
     * A foot gripping a post sits this far off the post's centreline, plus POST_SIDE per hand
     * size sideways and POST_AHEAD per hand size along its facing.
     */
    public static final double POST_RADIUS = 0.12;

    public static final double POST_SIDE = 0.084;

    /**
     * Applied negatively in holdGround, so the foot sits back from the post along its yaw.
     */
    public static final double POST_AHEAD = 0.27;

    /** Farthest a post's centre may be from the foot. */
    public static final double POST_REACH = 0.8;

    /** Height above the ground a post is gripped at. */
    public static final double POST_HOLD = 0.6;

    /** Turn the mass on: starts marching if needed, swaps the face and grows the body. */
    public static void enterMass(ServerPlayer player) {
        // Mass can't start while the march mode is disabled in config.
        if (!SlothConfig.MODE_MARCH.get()) {
            return;
        }
        // Added before marching starts so the upkeep pass run by toggleMarch already sees the
        // player in MASS_MODE; taken out again if marching can't start.
        MASS_MODE.add(player.m_20148_());
        if (!marching(player) && !toggleMarch(player)) {
            MASS_MODE.remove(player.m_20148_());
            return;
        }
        // Only after marching is confirmed does the face change and the box grow.
        AuthData.swapVariant(player, SlothAuthority.MASS_FACE);
        massResize(player);
        SlothNetwork.sendMass(player, true);
        Hands.say(player, "reauthsloth.mass.on");
        SlothNetwork.sendModes(player);
    }

    /** Turn the mass off, and the march with it. */
    public static void leaveMass(ServerPlayer player) {
        // remove returns false when the player wasn't in the mass, so repeated calls do nothing.
        if (!MASS_MODE.remove(player.m_20148_())) {
            return;
        }
        // Pending leap state is dropped so a leap or crouch cut short by leaving doesn't launch or
        // land afterwards.
        MASS_LEAP.remove(player.m_20148_());
        MASS_LEAP_CROUCH.remove(player.m_20148_());
        // Leaving the mass ends marching as well; legs are released only if marching was actually
        // on.
        if (Hands.MARCH_MODE.remove(player.m_20148_())) {
            stopSprint(player);
        }
        // Recomputes the player's box now that the player is out of MASS_MODE.
        player.m_6210_();
        SlothNetwork.sendMass(player, false);
        // The face is reset only if the mass face is still worn, leaving any other face alone.
        if (Moveset.wearsMass(player)) {
            // Back to human size means back to the stage's own face.
            AuthData.swapVariant(player, Faces.faceFor(player, 3));
        }
        Hands.say(player, "reauthsloth.mass.off");
        SlothNetwork.sendModes(player);
    }

    /**
     * Unlike massed, ignores the stage.
     */
    public static boolean inMass(Player player) {
        return MASS_MODE.contains(player.m_20148_());
    }

    /** Grow to the mass's size, moving to a free spot if the new box does not fit. */
    public static void massResize(ServerPlayer player) {
        // The old size is kept to measure how much the box grows.
        float w0 = player.m_20205_();
        float h0 = player.m_20206_();
        // Centre of the old box, from the feet up half the old height.
        Vec3 middle = player.m_20182_().m_82520_(0, h0 / 2.0, 0);
        // Recomputes the box; enterMass has already added the player to MASS_MODE before this
        // call.
        player.m_6210_();
        // If the grown box collides with nothing where it stands, the player stays put.
        if (player.m_9236_().m_45786_(player)) {
            return; // already fits where he stands
        }
        // Look for the nearest spot where the grown box fits around the old middle.
        double dw = Math.max(0, MASS_WIDTH - w0) + 1.0e-6;
        double dh = Math.max(0, MASS_HEIGHT - h0) + 1.0e-6;
        // The level's free-position search looks around the old centre for a spot the full mass
        // box fits; it returns a centre, so half the height is taken off to place the feet.
        VoxelShape zone = Shapes.m_83064_(AABB.m_165882_(middle, dw, dh, dw));
        player.m_9236_()
                .m_151418_(player, zone, middle, MASS_WIDTH, MASS_HEIGHT, MASS_WIDTH)
                .ifPresent(free ->
                        player.m_6021_(free.f_82479_, free.f_82480_ - MASS_HEIGHT / 2.0, free.f_82481_));
    }

    public static boolean massed(ServerPlayer player) {
        // Both the flag and stage 3 are needed; MASS_MODE alone can outlast a drop in stage until
        // keepMarching notices.
        return MASS_MODE.contains(player.m_20148_()) && Moveset.stageOf(player) == 3;
    }

    /** Whether the legs steer movement: not during a leap or its crouch. */
    public static boolean legsSteer(Player player) {
        // While the leap crouches or flies, the legs stop steering so the launch velocity is left
        // alone.
        return marching(player)
                && !MASS_LEAP.containsKey(player.m_20148_())
                && !MASS_LEAP_CROUCH.containsKey(player.m_20148_());
    }

    /** Sneaking dismisses the working reach; otherwise the press starts a hold. */
    public static void massReachPressed(ServerPlayer player) {
        // A press while sneaking dismisses the working reach and clears any stored press, so no
        // hold can fire from it.
        if (player.m_6144_()) {
            if (Reach.working(player) != null) {
                Reach.dismissWorking(player);
            }
            Hands.MASS_REACH_PRESSES.remove(player.m_20148_());
            return;
        }
        // Stores the press tick for massReachHeld.
        HandKeys.keyDown(Hands.MASS_REACH_PRESSES, player.m_20148_(), player.m_9236_().m_46467_());
    }

    public static void massReachHeld(ServerPlayer player) {
        // No stored press, for example after a sneaking press cleared it: nothing happens.
        if (!Hands.MASS_REACH_PRESSES.containsKey(player.m_20148_())) {
            return;
        }
        // Summons only after a long enough hold and while no reach is already working.
        if (HandKeys.keyHeld(
                        Hands.MASS_REACH_PRESSES,
                        player.m_20148_(),
                        player.m_9236_().m_46467_())
                && Reach.working(player) == null) {
            // Reach.summon failing is taken as no free hand being left.
            if (!Reach.summon(player, 1.0f)) {
                Hands.say(player, "reauthsloth.hand.none_left");
            }
        }
    }

    /* ---- stomp, maul, crush, leap ---- */

    /** Free legs nearest the place, so that no more than six are busy at once. */
    public static List<Hands.Hand> legsFor(ServerPlayer player, Vec3 place, int wanted) {
        // Scans all leg-state hands, counting those with a job as busy and keeping the rest as
        // candidates.
        List<Hands.Hand> legs = new ArrayList<>();
        int busy = 0;
        for (Hands.Hand leg : Hands.withState(player, Hands.SPRINT)) {
            if (leg.taskLife > 0) {
                busy++;
                continue;
            }
            legs.add(leg);
        }
        // Free legs are ordered by squared distance to the place, nearest first.
        legs.sort(Comparator.comparingDouble(other -> other.pos.m_82557_(place)));
        // With 8 legs, 3 busy and 6 wanted, can is min(6, 3) = 3, so the three nearest free legs
        // come back; 6 or more busy gives 0.
        int can = Math.max(0, Math.min(wanted, 6 - busy));
        // Returns a view over the local sorted list, never longer than the free legs there are.
        return legs.subList(0, Math.min(can, legs.size()));
    }

    /** Hands a timed job to a leg. */
    public static void task(
            Hands.Hand leg, int markId, Vec3 place, int life, float hit, double around) {
        // A mark of -1 means the job has no entity; tickLegTask then runs it as a crush or an arc
        // by its length.
        leg.taskMark = markId;
        leg.taskPlace = place;
        leg.taskLife = life;
        // taskSpan keeps the full length, so age is taskSpan minus taskLife and counts 1, 2, …
        // from the first tick.
        leg.taskSpan = life;
        leg.hit = hit;
        leg.fanOut = around;
        leg.restPos = leg.pos; // where the job found it: everything eases to and from here
    }

    /**
     * One leg stomps the nearest target in front, or the ground ahead when there is none.
     */
    public static void massStomp(ServerPlayer player) {
        // Shares the HOLD_READY cooldown; pressing while it runs does nothing.
        if (HandKeys.cooling(Hands.HOLD_READY, player)) {
            return;
        }
        // The first entity Hands.inFront returns is the target.
        List<LivingEntity> marks = Hands.inFront(player, 12, 3.0);
        // Without a target the aim is six blocks ahead on the flattened look direction, moved onto
        // the ground by massGround.
        Vec3 aim = marks.isEmpty()
                ? massGround(
                        player,
                        player.m_20182_()
                                .m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82490_(6)))
                : marks.get(0).m_20182_();
        List<Hands.Hand> legs = legsFor(player, aim, 1);
        if (legs.isEmpty()) {
            Hands.say(player, "reauthsloth.hand.none_left");
            return;
        }
        // The cooldown starts only once a leg is found, so a failed stomp costs nothing.
        HandKeys.cool(Hands.HOLD_READY, player, MASS_STOMP_READY);
        // A 20-tick unmarked job is at least CRUSH_LIFE, so the leg winds up, slams and stomps at
        // age 14 for three times the barrage hit.
        task(legs.get(0), -1, aim, MASS_STOMP_READY, Strike.barrageHit() * 3, 0);
        SlothNetwork.sendMassAct(player, 1);
        MassBurst.mark(player, aim);
        Hands.say(player, "reauthsloth.mass.crush");
        Moveset.add(player, 2.0);
    }

    /**
     * Up to six legs pin the nearest target in front and beat it in turn.
     */
    public static boolean maul(ServerPlayer player) {
        // The maul message is sent before any check, so it appears even when the maul fails.
        Hands.say(player, "reauthsloth.mass.maul");
        List<LivingEntity> marks = Hands.inFront(player, 14, 3.5);
        if (marks.isEmpty()) {
            Hands.say(player, "reauthsloth.mass.no_one");
            return false;
        }
        LivingEntity mark = marks.get(0);
        // Up to six legs, fewer when legs are already busy.
        List<Hands.Hand> legs = legsFor(player, mark.m_20182_(), MAUL_HANDS);
        if (legs.isEmpty()) {
            Hands.say(player, "reauthsloth.hand.none_left");
            return false;
        }
        int index = 0;
        for (Hands.Hand leg : legs) {
            // Legs are spread evenly around the mark by fanOut: with four legs, 0, π/2, π and
            // 3π/2; the job's place is where the mark stood when the maul began.
            task(
                    leg,
                    mark.m_19879_(),
                    mark.m_20182_(),
                    MAUL_LIFE,
                    Strike.barrageHit() * 0.5F,
                    index++ * 2 * Math.PI / legs.size());
        }
        SlothNetwork.sendMassAct(player, 2);
        Moveset.add(player, 4.0);
        return true;
    }

    /**
     * Runs a leg's job: a crush winds up and stomps, a maul pins and beats its mark, and a
     * job without a mark arcs over to its place and stomps when it runs out.
     */
    public static void tickLegTask(ServerPlayer player, Hands.Hand hand) {
        // Counting down first means age is 1 on the first tick and the job ends on the tick
        // taskLife reaches 0.
        hand.taskLife--;
        // The mark resolves only for a job with an id whose entity is still there, living, alive
        // and within MAUL_LOSES of the player; otherwise it is null.
        LivingEntity mark = (hand.taskMark >= 0
                        && player.m_9236_().m_6815_(hand.taskMark)
                                instanceof LivingEntity found
                        && found.m_6084_()
                        && found.m_20280_(player) <= MAUL_LOSES * MAUL_LOSES)
                ? found
                : null;
        // Only unmarked jobs can be crushes, picked by their length.
        boolean crush = hand.taskMark < 0 && hand.taskSpan >= CRUSH_LIFE;
        int age = hand.taskSpan - hand.taskLife;
        // A job ends when it runs out or its mark is lost. An unmarked arc stomps here, while a
        // crush has already stomped at age 14.
        if (hand.taskLife <= 0 || (hand.taskMark >= 0 && mark == null)) {
            if (hand.taskMark < 0 && !crush) {
                stompDown(player, hand);
            }
            hand.taskLife = 0;
            // Lifting from the hand's current spot hands the foot back to the gait, which then
            // swings it to its home.
            hand.leg.lift(hand.pos.f_82479_, hand.pos.f_82480_, hand.pos.f_82481_, 0);
            return;
        }
        if (crush) {
            // Crush timeline: ages 1–8 ease up to the raised spot, 9–11 shake there, 12–13 slam,
            // 14 stomps, and the fist rests on the place until age 20.
            Vec3 down = hand.taskPlace.m_82520_(0, MASS_WRIST_UP, 0);
            Vec3 up = raised(player, hand, null);
            if (age <= 11) {
                windup(hand, up, age, 8);
            } else if (age < 14) {
                slam(hand, up, down, age - 11, 3);
            } else {
                if (age == 14) {
                    stompDown(player, hand);
                }
                HandMotion.put(hand, down);
            }
            return;
        }
        // Horizontal unit vector for this leg's angle around the mark.
        Vec3 side = new Vec3(Math.cos(hand.fanOut), 0, Math.sin(hand.fanOut));
        // The grip point is beside the mark, half its width plus 0.25 out on this leg's side, at
        // 0.6 of its height.
        Vec3 onIt = mark == null
                ? hand.taskPlace.m_82520_(0, MASS_WRIST_UP, 0)
                : mark.m_20182_()
                        .m_82549_(side.m_82490_(mark.m_20205_() * 0.5 + 0.25))
                        .m_82520_(0, mark.m_20206_() * 0.6, 0);
        if (mark == null) {
            // An unmarked short job moves with smoothstep over 12 ticks plus an arc of 3·sin(πs),
            // highest at age 6. A 12-tick march strike reaches s ≈ 0.92 at age 11 and stomps at
            // age 12.
            double s = Math.min(1.0, age / 12.0);
            double e = s * s * (3 - 2 * s);
            HandMotion.put(
                    hand,
                    hand.restPos
                            .m_82549_(onIt.m_82546_(hand.restPos).m_82490_(e))
                            .m_82520_(0, Math.sin(Math.PI * s) * 3.0, 0));
            return;
        }
        // Marked timeline: ages 1–10 ease up, 11–13 shake, 14–16 slam onto the grip point, then
        // from 17 it pins and beats.
        Vec3 up = raised(player, hand, mark);
        if (age <= 13) { // wind-up above the mark
            windup(hand, up, age, 10);
            return;
        }
        if (age < 17) { // the fist drops onto the mark
            slam(hand, up, onIt, age - 13, 4);
            return;
        }
        // Every tick of the pin drags the mark toward the job's place and never upward.
        Vec3 pull = hand.taskPlace.m_82546_(mark.m_20182_());
        mark.m_20334_(pull.f_82479_ * 0.5, Math.min(pull.f_82480_ * 0.5, 0.0), pull.f_82481_ * 0.5);
        // Flags the mark so its new velocity is sent to clients.
        mark.f_19864_ = true;
        // Legs with no hit just hold the grip point.
        if (hand.hit <= 0) {
            HandMotion.put(hand, onIt);
            return;
        }
        // Each leg beats on its own offset in the cycle.
        int beat = (age - 17 + hand.markId * 3) % MAUL_BEAT;
        double phase = beat / (double) MAUL_BEAT;
        // Outward stroke: quick ease-out to full over the first 40% of the beat, then a cubic fall
        // back, so away is 0 at the blow, 1 at 0.4 and nearly 0 again at the end.
        double away =
                phase < 0.4
                        ? 1 - (1 - phase / 0.4) * (1 - phase / 0.4)
                        : 1 - Math.pow((phase - 0.4) / 0.6, 3);
        HandMotion.put(
                hand, onIt.m_82549_(side.m_82490_(away * 1.3)).m_82520_(0, away * 0.8, 0));
        if (beat == 0) {
            // Clearing the invulnerability timer lets every beat land even while the mark is still
            // flashing from the last one.
            mark.f_19802_ = 0;
            mark.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, hand.hit));
        }
    }

    /**
     * Cubic ease-out from the job's start toward the raised spot over span ticks; past span the
     * fist holds there and shakes, phase-shifted by slot so legs don't shake together.
     */
    private static void windup(Hands.Hand hand, Vec3 up, int age, int span) {
        double s = Math.min(1.0, age / (double) span);
        double e = 1 - (1 - s) * (1 - s) * (1 - s);
        Vec3 at = hand.restPos.m_82549_(up.m_82546_(hand.restPos).m_82490_(e));
        if (age > span) { // the held fist shakes
            at =
                    at.m_82520_(
                            0.08 * Math.sin(age * 2.3 + hand.slot),
                            0.06 * Math.sin(age * 3.1),
                            0.08 * Math.cos(age * 2.7 + hand.slot));
        }
        HandMotion.put(hand, at);
    }

    /**
     * Cubic ease-in: slow at first and fastest at the end. Callers end before s reaches 1, and the
     * next phase places the fist.
     */
    private static void slam(Hands.Hand hand, Vec3 up, Vec3 to, int age, int span) {
        double s = Math.min(1.0, age / (double) span);
        HandMotion.put(hand, up.m_82549_(to.m_82546_(up).m_82490_(s * s * s)));
    }

    /** Where a smashing hand winds up: overhead, so the blow drops in. */
    private static Vec3 raised(ServerPlayer player, Hands.Hand hand, LivingEntity mark) {
        // Unmarked: 35% of the way from the job's start toward the body horizontally, and 3.6 up.
        Vec3 body = player.m_20182_();
        if (mark == null) {
            return hand.restPos
                    .m_82549_(body.m_82546_(hand.restPos).m_82542_(1, 0, 1).m_82490_(0.35))
                    .m_82520_(0, 3.6, 0);
        }
        // Direction to the mark is flattened; when the mark is almost straight above or below
        // (squared length under 1e-4) the flattened look direction is used instead.
        Vec3 to = mark.m_20182_().m_82546_(body).m_82542_(1, 0, 1);
        Vec3 dir = to.m_82556_() < 1.0e-4
                ? player.m_20154_().m_82542_(1, 0, 1).m_82541_()
                : to.m_82541_();
        // Perpendicular to the direction, so fanOut spreads the fists across the front: cos sets
        // the side, up to 2.2, and sin sets the height, 4.2 ± 0.8.
        Vec3 across = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        return body.m_82549_(dir.m_82490_(0.8))
                .m_82549_(across.m_82490_(Math.cos(hand.fanOut) * 2.2))
                .m_82520_(0, 4.2 + Math.sin(hand.fanOut) * 0.8, 0);
    }

    /**
     * One fist on the ground: the burst, damage to everything around it, and a crack sound.
     */
    public static void stompDown(ServerPlayer player, Hands.Hand hand) {
        // The burst is at the job's place, but the damage box is centred on the hand's position
        // after it is put down, reaching 2.5 on every side.
        MassBurst.stomp(player, hand.taskPlace, 1.0f);
        HandMotion.put(hand, hand.taskPlace.m_82520_(0, MASS_WRIST_UP, 0));
        for (LivingEntity struck :
                player.m_9236_()
                        .m_45976_(
                                LivingEntity.class,
                                new AABB(hand.pos, hand.pos).m_82400_(2.5))) {
            if (struck == player) {
                continue;
            }
            struck.f_19802_ = 0; // every stomp is its own blow
            struck.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, hand.hit));
        }
        player.m_9236_()
                .m_5594_(
                        null,
                        BlockPos.m_274446_(hand.pos),
                        SoundEvents.f_11668_,
                        SoundSource.PLAYERS,
                        0.7f,
                        0.5f);
    }

    /** Fling the whole mass where you look, after a short crouch. */
    public static void massLeap(ServerPlayer player) {
        // A press during the cooldown is ignored.
        long now = player.m_9236_().m_46467_();
        Long ready = MASS_LEAP_READY.get(player.m_20148_());
        if (ready != null && now < ready) {
            return;
        }
        // The cooldown starts at the press, before the crouch.
        MASS_LEAP_READY.put(player.m_20148_(), now + MASS_LEAP_COOLDOWN);
        // A ray from the eyes along the look, stopping at the first collider and ignoring fluids;
        // when nothing is hit, its location is the ray's end.
        BlockHitResult hit =
                player.m_9236_()
                        .m_45547_(
                                new ClipContext(
                                        player.m_146892_(),
                                        player.m_146892_()
                                                .m_82549_(player.m_20154_()
                                                        .m_82490_(MASS_LEAP_RANGE)),
                                        ClipContext.Block.COLLIDER,
                                        ClipContext.Fluid.NONE,
                                        player));
        // The launch covers the distance over sixteen ticks; the rise is clamped.
        Vec3 to = hit.m_82450_().m_82546_(player.m_20182_());
        // Velocity is the offset over 16 ticks, and the rise is 0.64 plus the height gain over 16
        // clamped to [-0.2, 0.4]. A target 8 up gives 0.5, clamped to 0.4, so 1.04; 8 across gives
        // 0.5 per tick sideways.
        double up = 0.64 + Math.max(-0.2, Math.min(0.4, to.f_82480_ / MASS_LEAP_TICKS));
        // The crouch lasts six ticks before tickMassLeap launches.
        MASS_LEAP_CROUCH.put(
                player.m_20148_(), new Object[] {
                    now + 6L,
                    new Vec3(to.f_82479_ / MASS_LEAP_TICKS, up, to.f_82481_ / MASS_LEAP_TICKS)
                });
        SlothNetwork.sendMassAct(player, 3);
        // Modes are resent so clients see the crouch, during which the legs stop steering.
        SlothNetwork.sendModes(player);
        player.m_9236_()
                .m_5594_(
                        null,
                        player.m_20183_(),
                        SoundEvents.f_12388_,
                        SoundSource.PLAYERS,
                        1f,
                        0.5f);
    }

    public static void tickMassLeap(ServerPlayer player, long now) {
        Object[] crouch = MASS_LEAP_CROUCH.get(player.m_20148_());
        // Crouch over: the stored velocity is applied and the flight begins.
        if (crouch != null && now >= (Long) crouch[0]) {
            MASS_LEAP_CROUCH.remove(player.m_20148_());
            Vec3 speed = (Vec3) crouch[1];
            player.m_20256_(speed);
            MassBurst.stomp(player, player.m_20182_(), 0.8f);
            Hands.say(player, "reauthsloth.mass.leap");
            player.f_19864_ = true;
            // The player's own client moves the player, so the new velocity is sent straight to
            // its connection.
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            // The launch tick starts the flight that the landing check measures.
            MASS_LEAP.put(player.m_20148_(), now);
            player.m_9236_()
                    .m_5594_(
                            null,
                            player.m_20183_(),
                            SoundEvents.f_12387_,
                            SoundSource.PLAYERS,
                            1f,
                            0.5f);
            return;
        }
        Long from = MASS_LEAP.get(player.m_20148_());
        if (from == null) {
            return;
        }
        // Landing waits at least 4 ticks so the ground the leap began on doesn't count, then needs
        // ground contact or MASS_LEAP_TICKS × 3 = 48 ticks.
        if (now - from >= 4 && (player.m_20096_() || now - from >= MASS_LEAP_TICKS * 3)) {
            MASS_LEAP.remove(player.m_20148_());
            SlothNetwork.sendModes(player); // release the tuck
            SlothNetwork.sendMassAct(player, 4); // landing
            MassBurst.stomp(player, player.m_20182_(), 1.2f);
            // Every other living entity within 5 of the player's box is hit and knocked back away
            // from the player.
            for (LivingEntity near :
                    player.m_9236_()
                            .m_45976_(
                                    LivingEntity.class,
                                    player.m_20191_().m_82400_(5))) {
                if (near == player) {
                    continue;
                }
                // Cleared so the landing hits even entities still invulnerable from an earlier
                // blow.
                near.f_19802_ = 0;
                near.m_6469_(
                        SlothDamage.by(player.m_9236_(), player),
                        Hands.damage(player, Strike.barrageHit() * 2));
                near.m_147240_(
                        1.4F, player.m_20185_() - near.m_20185_(), player.m_20189_() - near.m_20189_());
            }
            player.m_9236_()
                    .m_5594_(
                            null,
                            player.m_20183_(),
                            SoundEvents.f_11913_,
                            SoundSource.PLAYERS,
                            1f,
                            0.6f);
        }
    }

    /**
     * One walking leg: runs its job if it has one, otherwise plants, lifts and swings it
     * around its home spot beside the body.
     */
    public static void tickMassLeg(ServerPlayer player, Hands.Hand hand, int index) {
        // Stance is reset each tick; only holdGround sets it, to 26 or 27.
        hand.stance = 0;
        // A leg with a job runs the job and skips walking for the tick.
        if (hand.taskLife > 0) {
            tickLegTask(player, hand);
            return;
        }
        boolean mass = massed(player);
        float[][] feet = feetFor(player, mass);
        // index wraps with the layout's length, so extra legs share feet instead of going out of
        // range.
        float[] foot = feet[index % feet.length];
        float handSize = mass ? MASS_HAND_SIZE : MARCH_HAND_SIZE;
        // Foot direction in the world, turned by the body yaw.
        double a = Math.toRadians(foot[0]);
        double bodyYaw = Math.toRadians(player.f_20883_);
        double lx = Math.sin(a);
        double lz = Math.cos(a);
        Vec3 out =
                new Vec3(
                        lx * Math.cos(bodyYaw) - lz * Math.sin(bodyYaw),
                        0,
                        lx * Math.sin(bodyYaw) + lz * Math.cos(bodyYaw));
        hand.facing = true;
        // Negative angles are the mirrored, other-side hands.
        hand.mirrored = foot[0] < 0;
        // The palm faces back toward the body.
        float faces = (float) Math.toDegrees(Math.atan2(-out.f_82479_, -out.f_82481_));
        // Home sits at the layout distance minus 1.12 out from the feet: a 4-leg march foot at 3
        // gives 1.88.
        Vec3 home = player.m_20182_().m_82549_(out.m_82490_(foot[1] - MASS_WRIST_BACK));
        MassGait.Leg leg = hand.leg;
        // The leg tracks its home to learn how fast it moves; ahead leads home by that velocity so
        // feet land where the body is going.
        leg.track(home.f_82479_, home.f_82481_);
        double speed = leg.speed();
        Vec3 ahead =
                home.m_82520_(
                        leg.vx * MassGait.ahead(speed),
                        0,
                        leg.vz * MassGait.ahead(speed));
        if (leg.planted) {
            double dx = leg.x - home.f_82479_;
            double dz = leg.z - home.f_82481_;
            // How far the planted foot has drifted: horizontal distance to home, plus any height
            // gap to the ground under home beyond 2.5.
            double off =
                    Math.sqrt(dx * dx + dz * dz)
                            + Math.max(
                                    0,
                                    Math.abs(leg.y - massGround(player, home).f_82480_)
                                            - 2.5);
            // A foot left far behind is moved straight to its new spot.
            if (off > 4 * 4.0) {
                Vec3 there = massGround(player, ahead);
                leg.x = there.f_82479_;
                leg.y = there.f_82480_;
                leg.z = there.f_82481_;
                hand.yaw = faces;
            } else if (MassGait.lifts(off, speed, index, setInTheAir(player, 1 - MassGait.set(index)))) {
                leg.lift(leg.x, leg.y, leg.z, speed);
            }
        } else if (leg.air == 0) {
            HandMotion.put(hand, UnseenHandEntity.shoulderOf(player, hand.slot));
            hand.yaw = faces;
            hand.size = handSize * (float) leg.size();
            if (leg.waits(index)) {
                return;
            }
            leg.emerge(hand.pos.f_82479_, hand.pos.f_82480_, hand.pos.f_82481_);
        }
        if (leg.air > 0) {
            // While swinging, the landing spot is worked out again every tick as the body moves.
            Vec3 there = massGround(player, ahead);
            leg.swing(there.f_82479_, there.f_82480_, there.f_82481_);
            // Ease the yaw toward the landing facing across the swing.
            hand.yaw += Mth.m_14177_(faces - hand.yaw) * 0.4f;
        }
        HandMotion.put(hand, new Vec3(leg.x, leg.y, leg.z));
        // The hand's size follows the leg's size each tick.
        hand.size = handSize * (float) leg.size();
        // Only march feet grip posts and edges; mass feet stand where the gait puts them.
        if (!mass) {
            holdGround(player, hand);
        }
    }

    /**
     * A planted march foot grips a post beside it, or else the nearest block edge it stands
     * close to.
     */
    public static void holdGround(ServerPlayer player, Hands.Hand hand) {
        // Only planted feet grip; a swinging foot is left to the gait.
        if (!hand.leg.planted) {
            return;
        }
        Level level = player.m_9236_();
        // Undoes the 0.09 march wrist lift to get the height of the surface.
        double ground = hand.pos.f_82480_ - MARCH_WRIST_UP;

        // A post first.
        Vec3 pole = postNear(level, hand.pos.f_82479_, ground, hand.pos.f_82481_);
        // A post within reach wins over any edge.
        if (pole != null) {
            hand.stance = Hands.MARCH_POST;
            // The foot offset (side, ahead) is rotated by the hand's yaw and taken off the post
            // centre; mirrored hands sit on the other side.
            double side = (hand.mirrored ? -1 : 1) * (POST_SIDE * hand.size + POST_RADIUS);
            double ahead = -POST_AHEAD * hand.size;
            double t = Math.toRadians(hand.yaw);
            double c = Math.cos(t);
            double sn = Math.sin(t);
            HandMotion.put(
                    hand,
                    new Vec3(
                            pole.f_82479_ - (side * c + ahead * sn),
                            pole.f_82480_,
                            pole.f_82481_ - (-side * sn + ahead * c)));
            return;
        }

        // Block just under the surface; with no collision shape there is no edge to grip.
        BlockPos under =
                BlockPos.m_274561_(hand.pos.f_82479_, ground - 0.05, hand.pos.f_82481_);
        BlockState below = level.m_8055_(under);
        if (below.m_60812_(level, under).m_83281_()) {
            return;
        }
        Direction drop = null;
        double nearest = MARCH_EDGE_REACH;
        // Each horizontal neighbour with an empty collision shape is a drop; toFace is the foot's
        // distance to that face of the block below, and the nearest under 0.45 is kept.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = under.m_121945_(side);
            if (!level.m_8055_(next).m_60812_(level, next).m_83281_()) {
                continue;
            }
            double toFace =
                    side.m_122429_() > 0
                            ? under.m_123341_() + 1 - hand.pos.f_82479_
                            : side.m_122429_() < 0
                                    ? hand.pos.f_82479_ - under.m_123341_()
                                    : side.m_122431_() > 0
                                            ? under.m_123343_() + 1 - hand.pos.f_82481_
                                            : hand.pos.f_82481_ - under.m_123343_();
            // A foot at x 5.8 over block 5 with air to the east is 0.2 from that face, so the east
            // side is chosen.
            if (toFace < nearest) {
                nearest = toFace;
                drop = side;
            }
        }
        if (drop == null) {
            return;
        }
        hand.stance = Hands.MARCH_EDGE;
        // Turn to face the drop and pull the wrist back from the edge.
        hand.yaw = (float) Math.toDegrees(Math.atan2(-drop.m_122429_(), -drop.m_122431_()));
        // Pull-back is 0.57 × size minus the distance to the edge: 0.5985 − 0.2 ≈ 0.4 for a 1.05
        // hand, moved away from the drop. A foot already far enough in is left alone.
        double back = MARCH_EDGE_WRIST * hand.size - nearest;
        if (back > 0) {
            HandMotion.put(
                    hand,
                    hand.pos.m_82492_(drop.m_122429_() * back, 0.0, drop.m_122431_() * back));
        }
    }

    /** Something slim enough for a fist to bracket. */
    public static boolean post(BlockState state) {
        // A state counts as a post if it has either of two block tags, is one particular block, or
        // is any iron-bars type block.
        return state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13032_)
                || state.m_60713_(Blocks.f_50571_)
                || state.m_60734_() instanceof IronBarsBlock;
    }

    /** Nearest post centreline in reach, at the height the palm was sent to. */
    static Vec3 postNear(Level level, double x, double ground, double z) {
        // Checks the 3 by 3 cells at the foot's grip height; each post's centre includes the
        // block's own offset within its cell.
        BlockPos at = BlockPos.m_274561_(x, ground + 0.5, z);
        Vec3 best = null;
        // Only posts closer than POST_REACH horizontally count, compared squared; the nearest
        // wins.
        double nearest = POST_REACH * POST_REACH;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = at.m_7918_(dx, 0, dz);
                BlockState state = level.m_8055_(pos);
                if (!post(state)) {
                    continue;
                }
                Vec3 off = state.m_60824_(level, pos);
                double px = pos.m_123341_() + 0.5 + off.f_82479_;
                double pz = pos.m_123343_() + 0.5 + off.f_82481_;
                double d = (px - x) * (px - x) + (pz - z) * (pz - z);
                if (d < nearest) {
                    nearest = d;
                    best = new Vec3(px, ground + POST_HOLD, pz);
                }
            }
        }
        return best;
    }

    /** Foot layout: the mass layout, or the march layout for the current leg count. */
    public static float[][] feetFor(ServerPlayer player, boolean mass) {
        if (mass) {
            return MASS_FEET;
        }
        // Leg count, not stage, picks the march layout, so an unexpected count falls back to four
        // feet.
        return switch (marchLegs(player)) {
            case 6 -> MARCH_FEET_6;
            case 8 -> MARCH_FEET_8;
            default -> MARCH_FEET_4;
        };
    }

    /** March leg count by stage: 6 at stage 2, 8 at stage 3, else 4. */
    public static int marchLegs(ServerPlayer player) {
        return switch (Moveset.stageOf(player)) {
            case 2 -> 6;
            case 3 -> 8;
            default -> 4;
        };
    }

    /** Whether any leg of the given step set is in mid-swing. */
    public static boolean setInTheAir(ServerPlayer player, int set) {
        // A leg's step set comes from its foot index, with negative ids treated as 0.
        for (Hands.Hand other : Hands.withState(player, Hands.SPRINT)) {
            if (other.leg.air > 0 && MassGait.set(Math.max(0, other.markId)) == set) {
                return true;
            }
        }
        return false;
    }

    /** The world as the walking legs see it, with posts counted as solid. */
    public static MassClimb.World climbWorld(Level level, Entity who) {
        // Posts count as solid by default.
        return climbWorld(level, who, true);
    }

    /**
     * The world as the walking legs see it. Without {@code posts}, posts are neither solid
     * nor a floor.
     */
    public static MassClimb.World climbWorld(Level level, Entity who, boolean posts) {
        return new MassClimb.World() {
            @Override
            public boolean solid(double x, double y, double z) {
                BlockPos at = BlockPos.m_274561_(x, y, z);
                BlockState state = level.m_8055_(at);
                // Solid means a non-empty collision shape; without posts, post blocks are never
                // solid.
                return !state.m_60812_(level, at).m_83281_()
                        && (posts || !Legs.post(state));
            }

            @Override
            public double floorBelow(double x, double y, double z, double lowest) {
                // With posts, a ray straight down stops at the first collider; NaN when nothing
                // lies between y and lowest.
                if (posts) {
                    // Straight ray down to the first collider.
                    BlockHitResult hit =
                            level.m_45547_(
                                    new ClipContext(
                                            new Vec3(x, y, z),
                                            new Vec3(x, lowest, z),
                                            ClipContext.Block.COLLIDER,
                                            ClipContext.Fluid.NONE,
                                            who));
                    return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : Double.NaN;
                }
                // Walk down block by block, skipping posts, to the first top in range.
                for (int by = Mth.m_14107_(y); by >= Mth.m_14107_(lowest); by--) {
                    BlockPos at = BlockPos.m_274561_(x, by, z);
                    BlockState state = level.m_8055_(at);
                    if (Legs.post(state)) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(level, at);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    double top = at.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    if (top <= y && top >= lowest) {
                        return top;
                    }
                }
                return Double.NaN;
            }
        };
    }

    /** Where a foot aimed at {@code flat} goes: the surface found there, else against the
     *  wall in the way at body level, else just above the body's feet. */
    public static Vec3 massGround(ServerPlayer player, Vec3 flat) {
        // Posts count as floor only for the mass; march feet look past them, and holdGround grips
        // them instead.
        double top =
                MassClimb.surface(
                        climbWorld(player.m_9236_(), player, massed(player)),
                        flat.f_82479_,
                        player.m_20186_(),
                        flat.f_82481_,
                        5.6,
                        9.0);
        if (!Double.isNaN(top)) {
            // A found surface gets the lift for the form: 0.35 for the mass, MARCH_WRIST_UP for
            // the march.
            return new Vec3(flat.f_82479_, top + (massed(player) ? MASS_WRIST_UP : MARCH_WRIST_UP), flat.f_82481_);
        }
        // No surface: look for a wall between the body and the spot, 2.5 above the feet.
        Vec3 start = new Vec3(player.m_20185_(), player.m_20186_() + 2.5, player.m_20189_());
        Vec3 to = new Vec3(flat.f_82479_, start.f_82480_, flat.f_82481_);
        BlockHitResult wall =
                player.m_9236_()
                        .m_45547_(new ClipContext(
                                start, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A wall hit away from the start puts the foot 0.15 back from the wall toward the body; a
        // spot right at the body skips this.
        if (wall.m_6662_() == HitResult.Type.BLOCK && to.m_82557_(start) > 1.0E-4) {
            return wall.m_82450_().m_82549_(start.m_82546_(to).m_82541_().m_82490_(0.15));
        }
        // Nothing at all: just above the feet at the aimed spot.
        return new Vec3(flat.f_82479_, player.m_20186_() + 0.35, flat.f_82481_);
    }

    /** Game tick until which each player counts as stuck. */
    public static final Map<UUID, Long> MASS_STUCK = new HashMap<>();

    /**
     * Ticks the mass stays stuck after massStuck.
     */
    private static final int STUCK_WINDOW = 30;
    /**
     * Hardness passed to Plough.on while stuck.
     */
    private static final double STUCK_HARDNESS = 3.0;

    /**
     * Players who aren't massed are never marked stuck.
     */
    public static void massStuck(ServerPlayer player) {
        if (massed(player)) {
            MASS_STUCK.put(player.m_20148_(), player.m_9236_().m_46467_() + STUCK_WINDOW);
        }
    }

    /**
     * The mass clears soft blocks from the path ahead of him, above his feet. While stuck
     * it also ploughs through harder blocks in its footprint.
     */
    private static final int CLEAR_MAX = 200;

    public static void massClear(ServerPlayer player) {
        // Only a server level can break blocks.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Long until = MASS_STUCK.get(player.m_20148_());
        boolean stuck = until != null && level.m_46467_() < until;
        if (stuck) {
            Plough.on(player, STUCK_HARDNESS, true, "");
        }
        // Plough.ahead gives the footprint ahead; the search box adds 1 on each horizontal side
        // and raises the top by 5 minus the player's height, 2.4 for the 2.6-tall mass.
        AABB ground = Plough.ahead(player);
        AABB box =
                ground.m_82377_(1.0, 0.0, 1.0)
                        .m_82363_(0.0, 5.0 - player.m_20206_(), 0.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int broken = 0;
        for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_); y <= Mth.m_14107_(box.f_82292_); y++) {
                // The floor he stands on is not his path.
                if (y + 1 <= player.m_20186_() + 0.35) {
                    continue;
                }
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // A block goes if it isn't air, has no fluid, and is soft; while stuck, a
                    // block inside the footprint also goes if Plough.through allows it.
                    boolean arable =
                            !state.m_60795_()
                                    && state.m_60819_().m_76178_()
                                    && (soft(state)
                                            || (stuck
                                                    && ground.m_82381_(new AABB(pos))
                                                    && Plough.through(
                                                            player, level, pos, state)));
                    // A break that fails is not counted and plays no sound.
                    if (!arable || !TempBlocks.breakBlock(level, pos.m_7949_(), false)) {
                        continue;
                    }
                    // Only every third break plays a sound.
                    if (broken % 3 == 0) {
                        SoundType sound = state.m_60827_();
                        level.m_5594_(
                                null,
                                pos,
                                sound.m_56775_(),
                                SoundSource.BLOCKS,
                                sound.m_56773_(),
                                sound.m_56774_() * 0.8F);
                    }
                    // Stops after CLEAR_MAX breaks in one call.
                    if (++broken >= CLEAR_MAX) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Soft means any of seven block tags or one of eight single blocks.
     */
    private static boolean soft(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || state.m_204336_(BlockTags.f_278394_)
                || state.m_204336_(BlockTags.f_13073_)
                || state.m_204336_(BlockTags.f_144275_)
                || state.m_60713_(Blocks.f_50571_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50130_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50191_)
                || state.m_60713_(Blocks.f_50180_)
                || state.m_60713_(Blocks.f_50181_)
                || state.m_60713_(Blocks.f_50182_);
    }

    /** Entity ids each player was over last tick, so a trample hits once per contact. */
    private static final Map<UUID, Set<Integer>> TRAMPLED = new HashMap<>();

    public static void massTrample(ServerPlayer player, long now) {
        // Adds MASS_HUNGER exhaustion on every call.
        player.m_36399_(MASS_HUNGER);
        // Last tick's contacts; an empty set when there were none.
        Set<Integer> was = TRAMPLED.getOrDefault(player.m_20148_(), Set.of());
        Set<Integer> under = new HashSet<>();
        for (LivingEntity struck :
                player.m_9236_()
                        .m_45976_(
                                LivingEntity.class,
                                player.m_20191_().m_82400_(0.6))) {
            if (struck == player) {
                continue;
            }
            // Every entity under the player is recorded, hit or not, so contact carries over to
            // the next tick.
            under.add(struck.m_19879_());
            if (was.contains(struck.m_19879_())) {
                continue; // already under him last tick
            }
            // Only new contacts are hit and knocked away from the player.
            struck.m_6469_(SlothDamage.by(player.m_9236_(), player), Hands.damage(player, Strike.barrageHit() * 0.5F));
            struck.m_147240_(0.9F, player.m_20185_() - struck.m_20185_(), player.m_20189_() - struck.m_20189_());
        }
        // The map keeps an entry only while someone is underfoot.
        if (under.isEmpty()) {
            TRAMPLED.remove(player.m_20148_());
        } else {
            TRAMPLED.put(player.m_20148_(), under);
        }
    }

    /** Per-tick march upkeep: keeps the face and mass in step, fills missing legs and strikes. */
    public static void keepMarching(ServerPlayer player) {
        // Outside the mass, a leftover mass face is swapped back to the stage's face.
        if (!MASS_MODE.contains(player.m_20148_()) && Moveset.wearsMass(player)) {
            AuthData.swapVariant(player, Faces.faceFor(player, 3));
        }
        // Mass ends once marching stops or the stage is no longer 3.
        if (MASS_MODE.contains(player.m_20148_())
                && (!marching(player) || Moveset.stageOf(player) != 3)) {
            leaveMass(player);
        }
        // The leap is advanced even when marching has just ended.
        tickMassLeap(player, player.m_9236_().m_46467_());
        Hands.floating(player, "march", marching(player));
        if (!marching(player)) {
            return;
        }
        // Marching stops once the player has no hands or the config disables it, and the legs are
        // released.
        if (!SlothAuthority.hasHands(player) || !SlothConfig.MODE_MARCH.get()) {
            Hands.MARCH_MODE.remove(player.m_20148_());
            stopSprint(player);
            SlothNetwork.sendModes(player);
            return;
        }
        // Fall distance is reset every tick of marching, so no fall damage builds up.
        player.f_19789_ = 0.0F;
        List<Hands.Hand> walking = Hands.withState(player, Hands.SPRINT);
        boolean mass = massed(player);
        int want = mass ? MASS_LEGS : marchLegs(player);
        float[][] feet = feetFor(player, mass);
        // Legs with an index past the wanted count are released: going from stage 3 to 2 while
        // marching drops from 8 to 6, freeing feet 6 and 7.
        for (Hands.Hand leg : walking) {
            if (leg.markId >= want) {
                Hands.release(leg);
            }
        }
        if (mass) {
            massTrample(player, player.m_9236_().m_46467_());
            massClear(player);
            // Mass state is resent every 20 ticks, and every tick while legs are missing.
            if (player.m_9236_().m_46467_() % 20L == 0L || walking.size() < want) {
                SlothNetwork.sendMass(player, true);
            }
        }
        // Marks which foot indexes already have a leg.
        boolean[] taken = new boolean[want];
        for (Hands.Hand leg : walking) {
            if (leg.markId >= 0 && leg.markId < want) {
                taken[leg.markId] = true;
            }
        }
        // Fill each empty foot with a free hand from the matching side.
        for (int step = 0; step < want; step++) {
            if (taken[step]) {
                continue;
            }
            // A free hand is asked for from the side the empty foot needs: positive angle means
            // -1, negative means 1. Without one the filling stops.
            Hands.Hand fresh = HandPool.of(player)
                    .free(player, HandJob.Priority.BODY, feet[step % feet.length][0] > 0.0F ? -1 : 1);
            if (fresh == null) {
                break;
            }
            fresh.slot = Hands.slotOf(player, fresh);
            int at = step;
            // The pool may hand back a hand from another side, so the search moves forward to the
            // first free foot on that hand's side; if there is none, the hand is released.
            while (at < want
                    && (taken[at] || (feet[at % feet.length][0] > 0.0F ? -1 : 1) != Hands.sideOf(fresh))) {
                at++;
            }
            if (at >= want) {
                Hands.release(fresh);
                continue;
            }
            taken[at] = true;
            // State 11 makes the hand a leg; markId holds its foot index.
            fresh.state = Hands.SPRINT;
            fresh.size = mass ? MASS_HAND_SIZE : MARCH_HAND_SIZE;
            fresh.life = 0;
            fresh.strike = 0;
            fresh.markId = at;
            HandMotion.put(fresh, UnseenHandEntity.shoulderOf(player, fresh.slot));
        }
        if (!mass) {
            // With fewer than three legs, marching collapses on the next tick that is a multiple
            // of 10.
            if (Hands.withState(player, Hands.SPRINT).size() < 3 && player.m_9236_().m_46467_() % 10L == 0L) {
                marchOff(player);
                return;
            }
            marchStrike(player);
        }
    }

    /** Every so often one march leg stomps the nearest foe in reach. */
    public static void marchStrike(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        // Runs only on ticks that are multiples of 20.
        if (now % MARCH_STRIKE_EVERY != 0L) {
            return;
        }
        LivingEntity prey = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity candidate :
                player.m_9236_()
                        .m_45976_(
                                LivingEntity.class,
                                player.m_20191_().m_82400_(MARCH_STRIKE_RANGE))) {
            // Enemies, plus anything HandModes counts as a foe of this player.
            if (candidate == player
                    || !(candidate instanceof Enemy || HandModes.foe(player, candidate))) {
                continue;
            }
            double distance = candidate.m_20280_(player);
            if (distance < nearest) {
                nearest = distance;
                prey = candidate;
            }
        }
        if (prey == null) {
            return;
        }
        List<Hands.Hand> legs = legsFor(player, prey.m_20182_(), 1);
        if (legs.isEmpty()) {
            return;
        }
        // A 12-tick unmarked job is shorter than CRUSH_LIFE, so the leg arcs over and stomps as
        // the job ends.
        task(legs.get(0), -1, prey.m_20182_(), 12, Strike.barrageHit() * MARCH_STRIKE, 0);
        // Strikes fall on multiples of 20, so only those with now % 100 == 0, one in five, add to
        // the moveset.
        if (now % 100L < 20L) {
            Moveset.add(player, 1.0);
        }
    }

    /**
     * Stopping marching starts the MARCH_READY_AFTER cooldown.
     */
    public static void marchOff(ServerPlayer player) {
        Hands.MARCH_MODE.remove(player.m_20148_());
        stopSprint(player);
        MARCH_READY.put(player.m_20148_(), player.m_9236_().m_46467_() + MARCH_READY_AFTER);
        SlothNetwork.sendModes(player);
    }

    /** Releases every hand in leg state. */
    public static boolean stopSprint(ServerPlayer player) {
        // Returns whether any leg was released.
        List<Hands.Hand> walking = Hands.withState(player, Hands.SPRINT);
        if (walking.isEmpty()) {
            return false;
        }
        for (Hands.Hand hand : walking) {
            Hands.release(hand);
        }
        return true;
    }

    /** Runs one leg hand; releases it once marching ends or the hands are gone. */
    public static void tickSprint(ServerPlayer player, Hands.Hand hand) {
        // A leg whose march has ended, or whose player lost the hands, is released at once.
        if (!marching(player) || !SlothAuthority.hasHands(player)) {
            Hands.release(hand);
            return;
        }
        // A negative foot index is run as foot 0.
        tickMassLeg(player, hand, Math.max(0, hand.markId));
    }

    /**
     * Static members only; never instantiated.
     */
    private Legs() {
    }
}
