/*
 * Runs a server-side interactive move in which a bearer who already grips a humanoid body spends
 * three more pooled hands: two pin the body's wrists and one works on the part under the aim.
 * start checks the gates, builds a Session keyed by the bearer's UUID, repurposes the holding hand
 * and opens the scene. register routes the scene's button, scroll and end callbacks into grip,
 * snap timing, twist and finish. Every server tick, tick validates each session and then calls
 * place, which poses the body and hands, and work, which updates the aimed part, the strain and
 * the snap. tear, twist and snap damage limbs, and finish returns every hand and restores the
 * holder.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.TouchEvent;
import com.alvevo.authcore.cinema.Interactive;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;
import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.hands.HandAim;
import com.alvevo.sloth.hands.HandJob;
import com.alvevo.sloth.hands.HandMotion;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Reach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * MOVE II — Dissection: while one of the bearer's hands holds a humanoid, two more hands pin its wrists and a worker
 * hand works on the part under the aim.
 *
 * <p>Button 0 grips the part under the aim; pulling the aim away from it builds strain until the part tears off.
 * Holding button 1 snaps (bends) the part under the aim, scrolling twists it, and button 2 ends the move.</p>
 *
 * <p>Humanoid-only gate: {@link Player} / {@link PlayerRagdollEntity} + the {@code reauthsloth:humanoids}
 * entity tag.</p>
 */
public final class Dissection {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Dissection() {}

    /** Scene token of the interactive session. */
    public static final String SCENE = "reauthsloth:dissection";

    /** Non-player humanoid body types, from the entity type tag. */
    public static final TagKey<EntityType<?>> HUMANOIDS =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.m_135820_("reauthsloth:humanoids"));

    /** No strain is gained inside this cone. */
    private static final double PULL_FREE_DEG = 10.0;
    /** At this angle the strain gain reaches its full rate. */
    private static final double PULL_FULL_DEG = 45.0;
    /** Strain per tick at full deviation. */
    private static final double PULL_RATE = 0.06;
    /** Strain lost per tick while the aim is back inside the free cone. */
    private static final double PULL_RELAX = 0.03;
    /** Holding the snap button this long bends the part under the aim ({@link #snap}). */
    private static final int SNAP_TICKS = 12;
    /** Share of the victim's max health a torn limb costs. */
    private static final float LIMB_COST = 0.34f;
    /** Degrees per scroll notch when twisting a part. */
    public static final int TWIST_STEP = 30;

    /** How far a gripped part is dragged along the pull at full strain. */
    private static final double PULL_REACH = 0.9;

    /** How far the body is shifted against the pull, per unit of strain. */
    private static final double BODY_DRAGGED = 0.2;

    /** Ticks for the body and the wrist hands to ease into place. */
    private static final int ENTRY = 20;

    /** Ticks over which a hand carrying a torn part moves out to its end point. */
    private static final int RECOIL_TICKS = 8;

    /** Ticks a torn part is carried before it is let fall. */
    private static final int CARRIED_TICKS = 20;

    /** How far the carrying hand moves away from the body. */
    private static final double RECOIL_BACK = 1.5;

    /** Hands that must be available to start the move. */
    private static final int HANDS_NEEDED = 4;

    /** A moving projectile within this distance of a holding hand breaks the move. */
    private static final double HAND_HIT = 0.6;

    /** A hand carrying a torn-off part away. */
    private static final class Carried {
        /**
         * from is the hand's position at the tear and to is the fixed end point. For example, away
         * = (1, 0, 0) gives to = from + (1.5, 0, 0). age counts the ticks since the tear.
         */
        final Hands.Hand hand; final LimbEntity limb; final Vec3 from; final Vec3 to; final Vec3 away; int age;
        Carried(Hands.Hand hand, LimbEntity limb, Vec3 from, Vec3 away) {
            this.hand = hand; this.limb = limb; this.from = from; this.away = away;
            // The end point is computed once here, so the recoil path does not follow the body if
            // it moves later.
            this.to = from.m_82549_(away.m_82490_(RECOIL_BACK));
        }
    }

    /** One live move. */
    static final class Session {
        /**
         * Only the entity id is kept, and it is looked up in the bearer's level every tick. A
         * victim that can no longer be found ends the move.
         */
        final int victimId;
        /**
         * This is fixed at start. The resting feet point is derived from it each tick by
         * subtracting the same height offset that start added, so the body's rest point never
         * drifts with the victim.
         */
        final Vec3 chest;
        /** The hand that held the body when the move began. */
        Hands.Hand holder;
        /**
         * The holder's state and rope length are saved here because start overwrites them, and
         * restoreHolder needs them to hand the body back.
         */
        final int holderState;
        final double holderLength;
        /** The hands pinning the victim's wrists. */
        Hands.Hand leftWrist, rightWrist;
        /** The hand that works on the part under the aim. */
        Hands.Hand worker;
        /** Extra hand at the root of a gripped non-arm part; exists only while gripping. */
        Hands.Hand brace;
        /** Torn parts still being carried away. */
        final List<Carried> carried = new ArrayList<>();
        /** Where the victim stood when the move began; the body eases from here over {@link #ENTRY} ticks. */
        Vec3 startedAt;
        /**
         * This counts place calls. It drives the entry easing and the phase of the tremble.
         */
        int age;
        /** Strain at the last straining tick, for the one-shot sound at 0.66. */
        double heardStrain;
        /** The twist shown by the hands, eased toward {@link Limbs#twistOf}. */
        double shownTwist;
        /** The part under the aim. */
        Ragdoll.Part selected;
        /** The part currently gripped. */
        Ragdoll.Part gripped;
        /** Strain of the tear; the part tears at 1. */
        double strain;
        /**
         * snapping mirrors whether button 1 is down. snapHeld counts the ticks it has been held
         * while a part is selected.
         */
        boolean pulling, snapping;
        int snapHeld;
        /** The camera position the pull is aimed from. */
        Vec3 camera = Vec3.f_82478_;

        /**
         * This must run before start changes the holder, otherwise the saved state would already
         * be the holding state 3.
         */
        Session(Entity victim, Vec3 chest, Hands.Hand holder) {
            this.victimId = victim.m_19879_();
            this.chest = chest;
            this.holder = holder;
            this.holderState = holder.state;
            this.holderLength = holder.length;
        }
    }

    /** Live sessions by bearer. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Installs the scene's handler. Every callback looks up the bearer's session and ignores
     * events that arrive after the session is gone.
     */
    public static void register() {
        Interactive.on(SCENE, new Interactive.Handler() {
            @Override public void button(ServerPlayer who, int button, boolean down) {
                Session s = SESSIONS.get(who.m_20148_());
                if (s == null) return;
                // Button 0 press grips and release lets go. Button 1 resets snapHeld on both press
                // and release, so a snap needs SNAP_TICKS of one continuous hold.
                switch (button) {
                    case 0 -> grip(who, s, down);
                    case 1 -> {
                        s.snapping = down;
                        s.snapHeld = 0;
                    }
                    // Only the press of button 2 ends the move. The scene's end callback then runs
                    // finish.
                    case 2 -> { if (down) Interactive.stop(who, Interactive.End.DONE); }
                    default -> { }
                }
            }

            @Override public void scroll(ServerPlayer who, double sy) {
                Session s = SESSIONS.get(who.m_20148_());
                if (s == null) return;
                // Scroll twists the gripped part if there is one, otherwise the part under the
                // aim.
                Ragdoll.Part p = s.gripped != null ? s.gripped : s.selected;
                Entity e = who.m_9236_().m_6815_(s.victimId);
                if (p != null && e != null) twist(who, e, p, sy);
            }

            // All teardown goes through finish, whatever ended the scene.
            @Override public void ended(ServerPlayer who, Interactive.End how) { finish(who, how); }
        });
    }

    /** The move's humanoid gate. */
    public static boolean humanoid(Entity e) {
        // Players and player ragdolls pass directly. Any other entity passes only if its type is
        // in the HUMANOIDS tag.
        return e instanceof Player || e instanceof PlayerRagdollEntity || e.m_6095_().m_204039_(HUMANOIDS);
    }

    /** Is this body already in someone's session? */
    public static boolean busy(Entity e) {
        // This is a linear scan that compares entity ids. It keeps two bearers from dissecting the
        // same body at once.
        for (Session s : SESSIONS.values()) if (s.victimId == e.m_19879_()) return true;
        return false;
    }

    /** Does this bearer already run a session? */
    public static boolean active(Player p) { return SESSIONS.containsKey(p.m_20148_()); }

    // -------------------------------------------------------------------------------------------------------------
    // START
    // -------------------------------------------------------------------------------------------------------------

    /** Starts the move on the first held humanoid that is not in another session. */
    public static void start(ServerPlayer bearer) {
        // Checks run from cheapest to costliest, and no hand is touched until all of them pass, so
        // an early return leaves nothing to undo.
        if (!SlothConfig.MOVE_DISSECTION.get()) return;
        if (active(bearer)) return;
        Entity victim = null;
        // Picks the first grasped humanoid that no other session owns. Grasped non-humanoids and
        // busy bodies are skipped.
        for (Entity e : Reach.grasped(bearer)) if (humanoid(e) && !busy(e)) { victim = e; break; }
        if (victim == null) {
            // An empty grasp list gets the "nothing held" message. A list with only non-humanoids
            // or busy bodies gets "not humanoid".
            say(bearer, Reach.grasped(bearer).isEmpty() ? "reauthsloth.dissection.nothing_held"
                                                        : "reauthsloth.dissection.not_humanoid");
            return;
        }
        // The cooldown is in ticks and is shown in seconds with one decimal. For example, 30 ticks
        // displays as "1.5".
        long cd = Reach.dissectionCooldown(bearer);
        if (cd > 0) {
            bearer.m_5661_(Component.m_237110_("reauthcore.ability.cooling",
                    Component.m_237115_("reauthsloth.dissection.name"),
                    String.format("%.1f", cd / 20.0f)).m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // The hand that actually holds the victim is required. Without it the move silently does
        // nothing.
        Hands.Hand h = Reach.holderOf(bearer, victim);
        if (h == null) return;

        // the chest sits 1.125 blocks above the feet at 1.8 standing height, scaled to the victim's standing height.
        Vec3 chest = victim.m_20182_().m_82520_(0.0, 1.125 * Limbs.standingHeight(victim) / 1.8, 0.0);

        // Four hands means the holder plus the three that pin gets below. A pin can still fail
        // after this check, and the rollback below handles that case.
        if (Hands.available(bearer) < HANDS_NEEDED) {
            say(bearer, "reauthsloth.hand.none_left");
            return;
        }

        // The holder is switched to state 3 with heldId -1 and pose 23. From here on place
        // positions it directly instead of it tracking the victim by id.
        Session session = new Session(victim, chest, h);
        session.startedAt = victim.m_20182_();
        h.state = Hands.ANCHORED;
        h.heldId = -1;
        h.life = 0;
        h.pose = Hands.DISSECT_BRACE;

        // Both wrists take pose 22 and the worker takes pose 21, all drawn from the pool at HOLD
        // priority.
        session.leftWrist = pin(bearer, Hands.DISSECT_GRIP);
        session.rightWrist = pin(bearer, Hands.DISSECT_GRIP);
        session.worker = pin(bearer, Hands.DISSECT_OPEN);
        // If any pin failed, the hands that were taken are returned and the holder is restored.
        // This leaves the bearer exactly as before the attempt.
        if (session.leftWrist == null || session.rightWrist == null || session.worker == null) {
            for (Hands.Hand x : new Hands.Hand[]{session.leftWrist, session.rightWrist, session.worker})
                if (x != null) Hands.release(x);
            restoreHolder(session, victim);
            say(bearer, "reauthsloth.hand.none_left");
            return;
        }

        // The session must be in the map before the scene starts, so that the first button and
        // scroll events find it.
        SESSIONS.put(bearer.m_20148_(), session);
        // The first placement happens now, at age 1, so the victim packet sent below already
        // carries positions.
        place(bearer, victim, session);

        Interactive.start(bearer, SCENE, true);
        SlothNetwork.sendPose(bearer, "betelgeuseheadtild");
        SlothNetwork.sendDissection(victim, bearer, session);
        // From here the move is committed: the start sound, madness and moveset gains are applied
        // only once a session exists.
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.0f, 0.6f);
        AuthData.addMadness(bearer, 3);
        Moveset.add(bearer, 3.0);
    }

    /** Takes a free hand from the pool and sets it to hold in the given pose; null if none is free. */
    private static Hands.Hand pin(ServerPlayer bearer, int pose) {
        // Hands are taken at HOLD priority. A null return means the pool had none to give, and the
        // callers check for it.
        Hands.Hand h = HandPool.of(bearer).free(bearer, HandJob.Priority.HOLD, 0);
        if (h == null) return null;
        h.state = Hands.ANCHORED;
        h.heldId = -1;
        h.life = 0;
        h.size = 1.0f;
        h.pose = pose;
        return h;
    }

    /** Give a hand back to the pool. Null-safe. */
    private static void free(Hands.Hand h) {
        // Fingers and palm are cleared first so that a returned hand carries no orientation into
        // its next job. A null hand is ignored, which lets callers free optional hands such as the
        // brace.
        if (h == null) return;
        h.fingers = null;
        h.palm = null;
        Hands.release(h);
    }

    // -------------------------------------------------------------------------------------------------------------
    // GEOMETRY
    // -------------------------------------------------------------------------------------------------------------

    private static Vec3 flat(Vec3 v) {
        // Delegates to DissectionPose so that this class and the pose code share one geometry.
        return DissectionPose.flat(v);
    }

    /** Where the form's part is in the world, oriented toward {@code towards}. */
    private static Vec3 point(Vec3 feet, double standing, Vec3 towards, Ragdoll.Part part) {
        // The part's position depends on the direction toward the viewer, so the same part is
        // placed differently for different eye positions.
        return DissectionPose.point(feet, standing, towards, part);
    }

    // -------------------------------------------------------------------------------------------------------------
    // TICK
    // -------------------------------------------------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // This iterates over a copy, because Interactive.stop reaches finish, which removes from
        // SESSIONS during the loop.
        for (UUID uuid : new ArrayList<>(SESSIONS.keySet())) {
            Session s = SESSIONS.get(uuid);
            if (s == null) continue;
            // A bearer who is no longer on the server has their session dropped from the map
            // directly.
            ServerPlayer who = server.m_6846_().m_11259_(uuid);
            if (who == null) {
                SESSIONS.remove(uuid);
                continue;
            }
            Entity victim = who.m_9236_().m_6815_(s.victimId);
            // The move ends if the victim is gone or dead, if the bearer lost its hands, if the
            // holder stopped holding, or if a wrist lost its hand while its arm is still attached.
            if (victim == null || !victim.m_6084_() || !SlothAuthority.hasHands(who)
                    || !kept(s.holder) || !keptOrGone(s.leftWrist, victim, Ragdoll.Part.LEFT_ARM)
                    || !keptOrGone(s.rightWrist, victim, Ragdoll.Part.RIGHT_ARM)) {
                Interactive.stop(who, Interactive.End.DONE);
                continue;
            }
            // A projectile near a holding hand ends the move as HURT rather than DONE, which also
            // shows the broken message in finish.
            if (handHit(who, s)) {
                Interactive.stop(who, Interactive.End.HURT);
                continue;
            }
            // place runs before work. The hands therefore follow the grip and strain as they stood
            // at the end of the last tick, and a tear in work shows from the next tick.
            place(who, victim, s);
            work(who, victim, s);
            // work() may have ended the session
            if (SESSIONS.containsKey(uuid)) SlothNetwork.sendDissection(victim, who, s);
        }
    }

    /** The hand exists and is still holding. */
    private static boolean kept(Hands.Hand h) { return h != null && h.state == Hands.ANCHORED; }

    /** A wrist without a hand is fine only if its arm has been torn off. */
    private static boolean keptOrGone(Hands.Hand h, Entity victim, Ragdoll.Part part) {
        // A wrist hand is nulled only by tear when its arm comes off. So a null hand is accepted
        // exactly when that arm is lost.
        return h == null ? Limbs.hasLost(victim, part) : kept(h);
    }

    /** Places the victim in front of the bearer and moves the hands to their targets. */
    private static void place(ServerPlayer bearer, Entity victim, Session s) {
        // Besides posing, this advances s.age. It therefore runs exactly once per tick per
        // session, and once from start.
        double standing = Limbs.standingHeight(victim);
        s.age++;
        // The resting feet point is the chest minus the same scaled offset that start added.
        Vec3 still = s.chest.m_82492_(0.0, 1.125 * standing / 1.8, 0.0);

        s.camera = DissectionPose.camera(bearer.m_146892_(), still, standing);
        // target is the unit pull direction of the gripped part, or zero when nothing is gripped.
        // With zero the body is not shifted.
        Vec3 target = s.gripped == null ? Vec3.f_82478_
                : pullWay(bearer, s, point(still, standing, bearer.m_146892_(), s.gripped));

        // the body eases in from where it was grabbed (cubic ease-out over ENTRY ticks) and is shifted by the strain.
        double eased = Math.min(1.0, s.age / (double) ENTRY);
        // This is a cubic ease-out. At age 10 the linear share is 0.5, which eases to 1 − 0.125 =
        // 0.875, so the body covers most of the way early and settles by ENTRY.
        eased = 1.0 - (1.0 - eased) * (1.0 - eased) * (1.0 - eased);
        // The body moves from startedAt toward the rest point by the eased share and is pushed
        // against the pull by 0.2 × strain. For example, strain 0.5 shifts it 0.1 blocks.
        Vec3 spot = s.startedAt.m_82549_(still.m_82546_(s.startedAt).m_82490_(eased))
                .m_82546_(target.m_82490_(BODY_DRAGGED * s.strain));

        // the victim faces the bearer's eyes
        Vec3 look = bearer.m_146892_().m_82546_(spot);
        // atan2(−x, z) turns the horizontal vector toward the bearer's eyes into a yaw, so the
        // victim faces the bearer. A vector along +z gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));

        // A player victim is moved through its connection with pitch 15. Any other entity is
        // positioned directly and has its yaw, head and body rotations set.
        if (victim instanceof ServerPlayer vp) {
            vp.f_8906_.m_9774_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 15.0f);
        } else {
            victim.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            victim.m_146922_(yaw);
            victim.m_5616_(yaw);
            if (victim instanceof LivingEntity lv) lv.f_20883_ = yaw;
            // a held mob keeps no momentum, route or target
            victim.m_20256_(Vec3.f_82478_);
            victim.f_19864_ = true;
            if (victim instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_6710_(null); }
        }
        victim.f_19789_ = 0.0f;

        Vec3 eye = bearer.m_146892_();
        // The holder sits at chest height, 0.2 blocks from the body toward the bearer on the
        // horizontal plane.
        Vec3 grip = spot.m_82520_(0.0, 1.125 * standing / 1.8, 0.0);
        s.holder.anchor = grip.m_82549_(flat(eye.m_82546_(spot)).m_82490_(0.2));
        HandMotion.put(s.holder, s.holder.anchor);

        // the hands shake once the strain passes a third
        double trembleAmount = s.strain > 0.33 ? (s.strain - 0.33) * 0.05 : 0.0;
        // Each axis uses its own frequency so the shake does not run along a line. At strain 0.83
        // the amplitude is (0.83 − 0.33) × 0.05 = 0.025.
        Vec3 tremble = new Vec3(Math.sin(s.age * 2.3) * trembleAmount, Math.sin(s.age * 3.1) * trembleAmount,
                Math.sin(s.age * 2.7) * trembleAmount);

        // a wrist whose arm is gripped is dragged along with the pull
        boolean armGrip = s.gripped == Ragdoll.Part.LEFT_ARM || s.gripped == Ragdoll.Part.RIGHT_ARM;
        // A wrist whose arm is gripped is dragged along the pull plus the tremble, because for
        // arms the wrist hand itself does the pulling.
        if (s.leftWrist != null) {
            Vec3 spotHand = DissectionPose.wrist(spot, standing, eye, true);
            if (s.gripped == Ragdoll.Part.LEFT_ARM) spotHand = pulled(bearer, s, spotHand, s.strain).m_82549_(tremble);
            going(s.leftWrist, spotHand, s);
        }
        if (s.rightWrist != null) {
            Vec3 spotHand = DissectionPose.wrist(spot, standing, eye, false);
            if (s.gripped == Ragdoll.Part.RIGHT_ARM) spotHand = pulled(bearer, s, spotHand, s.strain).m_82549_(tremble);
            going(s.rightWrist, spotHand, s);
        }

        // The worker's target depends on the state. With a gripped arm it braces the shoulder
        // root. With another gripped part it is dragged with that part. With only a selection it
        // hovers 0.35 toward the bearer and 0.15 up. Otherwise it waits 0.7 out and 0.5 above the
        // chest.
        if (s.worker != null) {
            Vec3 spot0;
            if (s.gripped != null && armGrip) {
                // an arm is pulled by its wrist hand; the worker holds the shoulder
                spot0 = DissectionPose.root(spot, standing, eye, s.gripped);
            } else if (s.gripped != null) {
                spot0 = pulled(bearer, s, point(spot, standing, eye, s.gripped), s.strain).m_82549_(tremble);
            } else if (s.selected != null) {
                spot0 = point(spot, standing, eye, s.selected).m_82549_(flat(eye.m_82546_(spot)).m_82490_(0.35))
                        .m_82520_(0.0, 0.15, 0.0);
            } else {
                spot0 = grip.m_82549_(flat(eye.m_82546_(spot)).m_82490_(0.7)).m_82520_(0.0, 0.5, 0.0);
            }
            // The worker's pose is 21 when nothing is gripped, 23 when an arm is gripped and 22
            // when any other part is gripped.
            s.worker.pose = s.gripped == null ? Hands.DISSECT_OPEN
                    : armGrip ? Hands.DISSECT_BRACE : Hands.DISSECT_GRIP;
            // The worker always eases at 0.35 per tick. Unlike the wrists, it never snaps onto its
            // target after entry.
            eased(s.worker, spot0, 0.35);
        }

        // the brace holds the root of the gripped part
        if (s.brace != null && s.gripped != null) {
            // The brace exists only while a non-arm part is gripped. The gripped check also covers
            // a failed brace pin, which leaves the brace null.
            eased(s.brace, DissectionPose.root(spot, standing, eye, s.gripped), 0.5);
        }

        // Orientation is set after all positions, because it reads the same spot and eye point
        // that the positions used. Carried parts are updated last.
        turnHands(bearer, victim, s, spot, standing, eye);
        tickCarried(s);
    }

    /** Eases a hand toward its target during entry, then sets it there directly. */
    private static void going(Hands.Hand h, Vec3 to, Session s) {
        // During the first ENTRY ticks the hand closes 30% of the remaining gap each tick. After
        // that it is placed exactly, so the wrists do not lag the body.
        if (s.age < ENTRY) eased(h, to, 0.3);
        else { h.anchor = to; HandMotion.put(h, to); }
    }

    /** Moves a hand the given share of the way from its position toward {@code to}. */
    private static void eased(Hands.Hand h, Vec3 to, double rate) {
        // This closes the given share of the remaining gap from the hand's current position. With
        // rate 0.3 and a 1-block gap, 0.7 remains after one tick and 0.49 after two, so the hand
        // approaches without ever exactly arriving.
        h.anchor = h.pos.m_82549_(to.m_82546_(h.pos).m_82490_(rate));
        HandMotion.put(h, h.anchor);
    }

    /**
     * Sets the fingers and palm of the hand on the gripped or selected part from the part's axis and twist; the other
     * hands get none.
     */
    private static void turnHands(ServerPlayer bearer, Entity victim, Session s, Vec3 spot, double standing, Vec3 eye) {
        // Only one hand is oriented: the left or right wrist for an arm, otherwise the worker.
        // Every other hand is cleared so it falls back to its default look.
        Ragdoll.Part target = s.gripped != null ? s.gripped : s.selected;
        Hands.Hand single = target == Ragdoll.Part.LEFT_ARM ? s.leftWrist
                : target == Ragdoll.Part.RIGHT_ARM ? s.rightWrist : s.worker;
        for (Hands.Hand h : new Hands.Hand[]{s.leftWrist, s.rightWrist, s.worker}) {
            if (h == null || h == single) continue;
            h.fingers = null;
            h.palm = null;
        }
        // With nothing aimed, or with the chosen hand gone, all hands keep only their cleared or
        // previous orientation.
        if (target == null || single == null) return;
        // The shown twist closes 35% of the gap to the limb's real twist each tick. A 30-degree
        // scroll notch therefore shows up as 10.5, then about 17.3, and so on.
        s.shownTwist += (Limbs.twistOf(victim, target) - s.shownTwist) * 0.35;

        Vec3 hp = point(spot, standing, eye, target);
        Vec3 root = DissectionPose.root(spot, standing, eye, target);
        Vec3 axis = hp.m_82546_(root);
        // When the part and its root coincide there is no axis, and the hand keeps whatever
        // orientation it had before.
        if (axis.m_82556_() < 1.0e-6) return;

        // the eye is passed as an offset from the body's feet, lowered by 0.6 of the standing height
        double[] opts = HandAim.round(axis.f_82479_, axis.f_82480_, axis.f_82481_,
                eye.f_82479_ - spot.f_82479_, eye.f_82480_ - spot.f_82480_ - standing * 0.6,
                eye.f_82481_ - spot.f_82481_, Math.toRadians(s.shownTwist));
        // HandAim.round returns six numbers: the first three become the finger direction and the
        // last three the palm direction.
        single.fingers = new Vec3(opts[0], opts[1], opts[2]);
        single.palm = new Vec3(opts[3], opts[4], opts[5]);
    }

    /**
     * Moves each carrying hand out with a cubic ease-out over {@link #RECOIL_TICKS}, then sways it with a decaying
     * wobble, keeping the torn part on the hand; after {@link #CARRIED_TICKS} the part is let fall.
     */
    private static void tickCarried(Session s) {
        // An explicit iterator is used so that a finished carry can be removed while the list is
        // being walked.
        Iterator<Carried> iter = s.carried.iterator();
        while (iter.hasNext()) {
            Carried c = iter.next();
            c.age++;
            // The motion follows a cubic ease-out over 8 ticks. At age 4, t = 0.5 and the hand is
            // 0.875 of the way out. From age 8 a sine sway of amplitude 0.06 decays linearly and
            // reaches zero at age 20, when the part is dropped.
            double t = Math.min(1.0, c.age / (double) RECOIL_TICKS);
            double fall = 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
            double sway = t < 1.0 ? 0.0 : Math.sin((c.age - RECOIL_TICKS) * 0.9)
                    * 0.06 * Math.max(0.0, 1.0 - (c.age - RECOIL_TICKS) / (double) (CARRIED_TICKS - RECOIL_TICKS));
            c.hand.anchor = c.from.m_82549_(c.to.m_82546_(c.from).m_82490_(fall + sway));
            HandMotion.put(c.hand, c.hand.anchor);
            // The torn part is pinned to the hand each tick and its velocity cleared, so gravity
            // has nothing to accumulate until letFall.
            if (c.limb != null) {
                c.limb.m_6034_(c.hand.pos.f_82479_, c.hand.pos.f_82480_, c.hand.pos.f_82481_);
                c.limb.m_20256_(Vec3.f_82478_);
            }
            // A carry ends at CARRIED_TICKS. Its hand is freed here, so a carried hand is held for
            // exactly 20 ticks after the tear.
            if (c.age >= CARRIED_TICKS) {
                letFall(c);
                iter.remove();
            }
        }
    }

    /** The hand releases the part: gravity back on, a small push away, and the hand goes back to the pool. */
    private static void letFall(Carried c) {
        // The part gets gravity back and a push of 0.12 along the away direction plus 0.05 up, so
        // it drops clear of the body. The flag set after the push marks the changed motion.
        if (c.limb != null) {
            c.limb.m_20242_(false);
            c.limb.m_20256_(c.away.m_82490_(0.12).m_82520_(0.0, 0.05, 0.0));
            c.limb.f_19812_ = true;
        }
        free(c.hand);
    }

    /** Unit direction from the part toward the point on the aim line at the part's distance from the camera. */
    private static Vec3 pullWay(ServerPlayer bearer, Session s, Vec3 part) {
        // The aim point is the spot on the bearer's look ray at the same distance from the camera
        // as the part. The result points from the part toward that spot, or is zero when the two
        // coincide.
        Vec3 look = s.camera.m_82549_(bearer.m_20154_().m_82490_(s.camera.m_82554_(part)));
        Vec3 away = look.m_82546_(part);
        return away.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : away.m_82541_();
    }

    /** Where a part is dragged to at the given strain, up to {@link #PULL_REACH} along the pull. */
    private static Vec3 pulled(ServerPlayer bearer, Session s, Vec3 part, double strain) {
        // The drag grows linearly with strain and is capped at PULL_REACH. Strain 0.5 moves the
        // part 0.45 blocks, and strain at or above 1 moves it the full 0.9.
        return part.m_82549_(pullWay(bearer, s, part).m_82490_(Math.min(PULL_REACH, strain * PULL_REACH)));
    }

    // -------------------------------------------------------------------------------------------------------------
    // WORK on the part under the aim
    // -------------------------------------------------------------------------------------------------------------

    /** Updates the aimed part, the strain of the grip (tearing at 1) and the held snap. */
    private static void work(ServerPlayer bearer, Entity victim, Session s) {
        // The worker is pinned again if tear could not get a new one, so the slot refills once the
        // pool frees a hand.
        if (s.worker == null) s.worker = pin(bearer, Hands.DISSECT_OPEN);
        double standing = Limbs.standingHeight(victim);
        // The feet and camera are recomputed exactly as in place, so picking and strain use the
        // same geometry that was drawn.
        Vec3 feet = s.chest.m_82492_(0.0, 1.125 * standing / 1.8, 0.0);
        Vec3 eyes = bearer.m_146892_();
        Vec3 at = DissectionPose.camera(eyes, feet, standing);
        // Parts the victim has already lost are excluded, so the aim never selects a torn-off
        // limb.
        s.selected = DissectionPose.picked(at, bearer.m_20154_(), feet, standing, eyes,
                part -> Limbs.hasLost(victim, part));

        // strain grows with the angle between the aim and the gripped part beyond the free cone
        if (s.gripped != null) {
            Vec3 toPart = point(feet, standing, eyes, s.gripped).m_82546_(eyes);
            // The dot product is clamped to [−1, 1] before acos, because rounding could otherwise
            // produce NaN for nearly parallel vectors.
            double off = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, toPart.m_82541_().m_82526_(bearer.m_20154_().m_82541_())))));
            if (off > PULL_FREE_DEG) {
                // The gain scales linearly between 10 and 45 degrees. At 27.5 degrees k = 0.5,
                // which adds 0.03 per tick. At full rate, strain goes from 0 to 1 in 17 ticks.
                double k = Math.min(1.0, (off - PULL_FREE_DEG) / (PULL_FULL_DEG - PULL_FREE_DEG));
                s.strain += PULL_RATE * k;
                // strain sound every 8 ticks, louder with the strain
                if (victim.m_9236_().m_46467_() % 8L == 0L) {
                    victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12018_,
                            SoundSource.HOSTILE, 0.3f + 0.3f * (float) s.strain, 0.6f);
                }
                // one-shot sound when the strain crosses 0.66
                if (s.heardStrain < 0.66 && s.strain >= 0.66) {
                    victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12601_,
                            SoundSource.HOSTILE, 0.5f, 1.6f);
                }
                // This is updated only on straining ticks, so relaxing does not rearm the one-shot
                // sound until strain rises again.
                s.heardStrain = s.strain;
            } else {
                // Inside the free cone the strain falls by 0.03 per tick, floored at 0. From 0.5
                // it is gone in 17 ticks.
                s.strain = Math.max(0.0, s.strain - PULL_RELAX);
            }
            // The tear happens in the same tick the threshold is reached, and tear clears the
            // grip, so strain restarts from 0.
            if (s.strain >= 1.0) tear(bearer, victim, s, feet, standing);
        }

        if (s.snapping && s.selected != null) {
            // Equality is tested rather than ≥, so one hold snaps once even if it lasts longer.
            // The part snapped is whichever one is selected on the 12th tick.
            if (++s.snapHeld == SNAP_TICKS) snap(bearer, victim, s.selected);
        } else {
            // Losing the selection also resets the count, so the hold must stay on a part for all
            // 12 ticks.
            s.snapHeld = 0;
        }
    }

    /** Press grips the part under the aim (with a brace for non-arm parts); release lets go. */
    private static void grip(ServerPlayer bearer, Session s, boolean down) {
        // Release always lets go, even when no part is gripped. A press with nothing aimed changes
        // nothing.
        if (!down) { letGo(s); return; }
        if (s.selected == null) return;
        // A new grip starts from zero strain and rearms the one-shot sound.
        s.gripped = s.selected;
        s.strain = 0.0;
        s.heardStrain = 0.0;

        boolean armGrip = s.gripped == Ragdoll.Part.LEFT_ARM || s.gripped == Ragdoll.Part.RIGHT_ARM;
        // Non-arm parts get a brace hand at their root. Arms get none, because their wrist hand
        // already anchors them.
        free(s.brace);
        s.brace = null;
        if (!armGrip) s.brace = pin(bearer, Hands.DISSECT_BRACE);
    }

    /** Let go of the grip and free the brace. */
    private static void letGo(Session s) {
        // strain is zeroed so the body shift and the hand drag drop back at once, and the brace
        // goes back to the pool.
        s.gripped = null;
        s.strain = 0.0;
        free(s.brace);
        s.brace = null;
    }

    /**
     * Tears the gripped part off: spawns a {@link LimbEntity} carried away by the hand that held it, bleeds, and
     * wounds the victim (a full kill for the head).
     */
    private static void tear(ServerPlayer bearer, Entity victim, Session s, Vec3 feet, double standing) {
        Ragdoll.Part part = s.gripped;
        // The tear point is computed before letGo clears the grip. away is the unit direction from
        // the chest to it, or straight up at 0.3 when they coincide.
        Vec3 live = point(feet, standing, bearer.m_146892_(), part);
        Vec3 away = live.m_82546_(s.chest);
        away = away.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.3, 0.0) : away.m_82541_();
        letGo(s);

        Moveset.report(bearer, Devotion.Kind.TEAR, 1);

        // The victim loses the part with an impulse of 0.35 along away plus 0.25 up.
        Limbs.take(victim, part, away.m_82490_(0.35).m_82520_(0.0, 0.25, 0.0));
        LimbEntity limb = LimbEntity.of(victim.m_9236_(), victim, part, live, Vec3.f_82478_);
        // A spawned LimbEntity starts at the tear point with zero velocity.
        limb.m_20242_(true);                         // no gravity while carried; letFall turns it back on
        victim.m_9236_().m_7967_(limb);

        // the hand that held the part carries it; a new worker is taken for non-arm parts
        Hands.Hand have;
        // An arm is carried off by its own wrist hand, and that wrist slot becomes null, which
        // keptOrGone then accepts. Other parts are carried by the worker, and a fresh worker is
        // pinned.
        if (part == Ragdoll.Part.LEFT_ARM) { have = s.leftWrist; s.leftWrist = null; }
        else if (part == Ragdoll.Part.RIGHT_ARM) { have = s.rightWrist; s.rightWrist = null; }
        else { have = s.worker; s.worker = pin(bearer, Hands.DISSECT_OPEN); }
        if (have != null) {
            have.pose = Hands.DISSECT_RECOIL;
            have.fingers = null;
            have.palm = null;
            // The carry starts from the hand's current position, which may still be lagging its
            // target.
            s.carried.add(new Carried(have, limb, have.pos, away));
        }

        if (bearer.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                    live.f_82479_, live.f_82480_, live.f_82481_, 40, 0.15, 0.15, 0.15, 0.25);
        }
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12317_,
                SoundSource.HOSTILE, 1.2f, 0.5f);

        boolean head = part == Ragdoll.Part.HEAD;
        // The head costs ten times max health, which exceeds any health the victim can have. Any
        // other part costs 34% of max health, for example 6.8 of 20.
        wound(bearer, victim, head ? 10.0f : LIMB_COST, 0.0f);
        // The message names the victim and the part, using nameOf for the part's translation key.
        bearer.m_5661_(Component.m_237110_(head ? "reauthsloth.dissection.beheaded"
                : "reauthsloth.dissection.torn", victim.m_5446_(), Component.m_237115_(nameOf(part)))
                .m_130940_(ChatFormatting.DARK_RED), true);
        AuthData.addMadness(bearer, head ? 8 : 4);
        Moveset.add(bearer, head ? 8.0 : 4.0);
    }

    /**
     * Twists a part by one {@link #TWIST_STEP} notch in the scroll direction. A fully twisted head is a kill; any
     * other twist hurts the victim a little.
     */
    private static void twist(ServerPlayer bearer, Entity victim, Ragdoll.Part part, double sy) {
        // A lost part cannot be twisted. A zero scroll still adds a zero step and deals the fixed
        // damage.
        if (Limbs.hasLost(victim, part)) return;
        // The cast applies to the signum, so any upward scroll adds +30 degrees and any downward
        // scroll −30, whatever the scroll's size.
        int step = (int) Math.signum(sy) * TWIST_STEP;
        Limbs.addTwist(victim, part, step);
        SlothNetwork.sendLimbsTo(bearer, victim);

        // Once the head counts as fully twisted, every further notch on it deals the lethal wound
        // again.
        if (part == Ragdoll.Part.HEAD && Limbs.isTwisted(victim, part)) {
            wound(bearer, victim, 10.0f, 0.0f);
            victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12313_, SoundSource.HOSTILE, 1.0f, 0.4f);
            AuthData.addMadness(bearer, 8);
            Moveset.add(bearer, 8.0);
            return;
        }
        // Twists of other parts, and of a head not yet fully twisted, deal a fixed 1 damage.
        wound(bearer, victim, 0.0f, 1.0f);
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_11708_, SoundSource.HOSTILE, 0.6f, 1.4f);
    }

    /** Bends a part that is neither bent nor lost; a snapped head is a kill. */
    private static void snap(ServerPlayer bearer, Entity victim, Ragdoll.Part part) {
        // Each part can be bent once, so holding the snap again on a bent part does nothing.
        if (Limbs.isBent(victim, part) || Limbs.hasLost(victim, part)) return;
        Limbs.bend(victim, part);
        SlothNetwork.sendLimbsTo(bearer, victim);
        // A wring touch event is posted only for living victims, at the victim's position.
        if (victim instanceof LivingEntity living) {
            TouchEvent.post(bearer, SlothAuthority.SLOTH, null, "wring",
                    living, living.m_20182_());
        }
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_11708_, SoundSource.HOSTILE, 1.2f, 0.7f);

        // A head snap is lethal at ten times max health. Any other snap costs 15% of max health
        // plus 1, for example 4 on a 20-health victim.
        if (part == Ragdoll.Part.HEAD) {
            wound(bearer, victim, 10.0f, 0.0f);
            AuthData.addMadness(bearer, 8);
            Moveset.add(bearer, 8.0);
        } else {
            wound(bearer, victim, 0.15f, 1.0f);
            AuthData.addMadness(bearer, 2);
            Moveset.add(bearer, 2.0);
        }
    }

    /** Damages a living victim by a share of its max health plus a fixed amount; reports a kill. */
    private static void wound(ServerPlayer bearer, Entity victim, float frac, float fixed) {
        if (!(victim instanceof LivingEntity lv)) return;
        // For example, frac 0.34 and fixed 0 on a 20-health victim gives 6.8. A total of 0 deals
        // no hit, but the death check still runs.
        float amt = lv.m_21233_() * frac + fixed;
        if (amt > 0.0f) lv.m_6469_(SlothDamage.by(victim.m_9236_(), bearer), amt);
        // The DISSECT kill is reported whenever the victim is found dead after this call,
        // including when no damage was dealt in it.
        if (lv.m_21224_()) Moveset.report(bearer, Devotion.Kind.DISSECT, 1);
    }

    // -------------------------------------------------------------------------------------------------------------
    // BREAKING THE MOVE
    // -------------------------------------------------------------------------------------------------------------

    /** True if a moving projectile not owned by the bearer is within {@link #HAND_HIT} of the holder or a wrist hand. */
    private static boolean handHit(ServerPlayer bearer, Session s) {
        // Only the holder and the wrists can be hit, and the worker and brace cannot. A null wrist
        // after its arm was torn is skipped.
        for (Hands.Hand h : new Hands.Hand[]{s.holder, s.leftWrist, s.rightWrist}) {
            if (h == null) continue;
            // The box is a cube extending 0.6 blocks on each side of the hand's position.
            AABB box = new AABB(h.pos, h.pos).m_82400_(HAND_HIT);
            for (Projectile p : bearer.m_9236_().m_45976_(Projectile.class, box)) {
                // The bearer's own projectiles and ones that are nearly at rest are ignored. A
                // squared speed above 0.01 means faster than 0.1 per tick.
                if (p.m_19749_() != bearer && p.m_20184_().m_82556_() > 0.01) return true;
            }
        }
        return false;
    }

    /** A hit on the victim by anyone but the bearer breaks the bearer's move. */
    public static void struck(Entity victim, Entity source) {
        // A victim with no server, as on the client side, is ignored.
        MinecraftServer srv = victim.m_9236_().m_7654_();
        if (srv == null) return;
        // This iterates over a copy, because stopping the scene removes the session.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            if (e.getValue().victimId != victim.m_19879_()) continue;
            ServerPlayer who = srv.m_6846_().m_11259_(e.getKey());
            // The bearer's own hits never break the move, and neither does a hit whose source is
            // null.
            if (who == null || source == who) continue;
            if (source != null) Interactive.stop(who, Interactive.End.HURT);
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // END
    // -------------------------------------------------------------------------------------------------------------

    private static void finish(ServerPlayer bearer, Interactive.End how) {
        // Removal comes first, so a second end for the same bearer finds nothing and returns.
        Session s = SESSIONS.remove(bearer.m_20148_());
        if (s == null) return;
        // letGo frees the brace. Wrist and worker slots that are already null are skipped by free.
        letGo(s);
        free(s.leftWrist);
        free(s.rightWrist);
        free(s.worker);
        // Each part still being carried is dropped at once and its hand returned.
        for (Carried c : s.carried) letFall(c);
        SlothNetwork.sendPose(bearer, "");
        Entity victim = bearer.m_9236_().m_6815_(s.victimId);
        // A live victim goes back into the holder's original grip. Otherwise the holder hand is
        // simply released.
        if (victim != null && victim.m_6084_()) restoreHolder(s, victim);
        else Hands.release(s.holder);
        if (victim != null) SlothNetwork.sendDissectionEnd(victim, bearer);
        // The cooldown starts however the move ended, including when the bearer stopped it with
        // button 2.
        Reach.startDissectionCooldown(bearer);
        if (how == Interactive.End.HURT) say(bearer, "reauthsloth.dissection.broken");
    }

    /** The holding hand goes back to holding the victim as before the move. */
    private static void restoreHolder(Session s, Entity victim) {
        // Pose −1 and the saved state, length and victim id return the hand to its pre-move grip.
        s.holder.pose = -1;
        s.holder.state = s.holderState;
        s.holder.heldId = victim.m_19879_();
        s.holder.length = s.holderLength;
        s.holder.vel[3] = 0.0;
    }

    /** Grips the given part and starts it at strain 0.7. */
    public static void smokePull(ServerPlayer who, Ragdoll.Part part) {
        // This skips the aim: grip is called as if the part were under the aim, and then strain is
        // raised to 0.7. At full deviation the part tears 5 ticks later.
        Session s = SESSIONS.get(who.m_20148_());
        if (s == null) return;
        s.selected = part;
        grip(who, s, true);
        // Setting gripped directly keeps the requested part even though grip itself returns
        // without gripping when the selection is null.
        s.gripped = part;
        s.strain = 0.7;
    }

    /** Regrips the given part and twists it by one notch. */
    public static void smokeTwist(ServerPlayer who, Ragdoll.Part part) {
        Session s = SESSIONS.get(who.m_20148_());
        if (s == null) return;
        Entity v = who.m_9236_().m_6815_(s.victimId);
        s.selected = part;
        // Releasing and gripping again frees any old brace and pins a fresh one for non-arm parts,
        // and the twist then applies one +30-degree notch.
        grip(who, s, false);
        s.selected = part;
        grip(who, s, true);
        if (v != null) twist(who, v, part, 1.0);
    }

    /** Drops the bearer's session without cleanup. */
    public static void forget(Player who) {
        // Only the map entry is removed, and none of the session's hands are returned to the pool.
        SESSIONS.remove(who.m_20148_());
    }

    /** Translation key of the part's name. */
    public static String nameOf(Ragdoll.Part part) {
        // The part's enum name is lowercased with a locale-independent rule. For example, LEFT_ARM
        // gives "reauthsloth.limb.left_arm".
        return "reauthsloth.limb." + part.name().toLowerCase(Locale.ROOT);
    }

    private static void say(ServerPlayer who, String key) {
        // Every message from this move goes through here in dark gray, except the cooldown notice,
        // which is gray, and the tear message, which is dark red.
        who.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_GRAY), true);
    }

    /** Wire index of the part; -1 for none. */
    public static int ordinal(Ragdoll.Part part) { return part == null ? -1 : part.ordinal(); }
}
