/*
 * Keeps the client's copy of every bearer's hands, keyed by bearer UUID, and turns that copy into
 * world positions each frame. Server packets enter through accept, which creates, updates or drops
 * Set and Hand entries by slot. The renderer then calls Hand.at per frame. at interpolates between
 * the previous and latest server offsets, then eases the result so a hand glides instead of
 * jumping. The query helpers only read the shared map. forget clears it together with the coil
 * registry, so a disconnect leaves no stale hands.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.hands.Reach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Latest hand state per bearer, pushed by the server. {@link Hand#steered} marks the
 * states the local player steers; rendering reads every hand's position from here.
 */
public final class ClientHands {

    /** One hand's client-side state. */
    public static final class Hand {
        /**
         * Key of this hand in its Set's bySlot map, copied from the packet when the hand is
         * created and never changed after.
         */
        public int slot;
        public int state;
        public float size;
        public float yaw;
        public boolean facing;
        public boolean mirrored;
        public int tool;
        public boolean fixed;
        /**
         * Latest server values: world coordinates when fixed is true, otherwise an offset that at
         * adds to the bearer's position.
         */
        public double x, y, z;
        /**
         * The server values before the latest packet; accept shifts x,y,z into these so at can
         * interpolate across a tick.
         */
        public double wasX, wasY, wasZ;
        /**
         * The eased offset: chases (x,y,z) at {@link #EASE_RATE}, while the gap stays
         * bounded by {@link #LAG_MOST}.
         */
        private double shownX, shownY, shownZ;
        /**
         * Clock reading from the last ease call, treated as milliseconds by the division by 1000
         * there; 0 means no easing yet, so the next call places the hand on its target.
         */
        private long shownAt;
        /** Exponential catch-up rate per second toward each new server position. */
        private static final double EASE_RATE = 12.0;
        /**
         * How far behind its server position the displayed hand may drag, as a fraction of the
         * hand's own distance from the body.
         */
        private static final double LAG_MOST = 0.20;
        /** Leg index this hand serves as, or {@code -1} when it is not a leg. */
        public int leg = -1;
        /** Number of ink cube slots. */
        public static final int INK_CUBES = 16;
        public float[] ink;      // per-cube dissolve
        public int inkCubes;     // this frame's cube count
        public float[] armInk;   // per-cube along-arm stagger
        // Bend memory.
        public double[] bend;
        public long bendAt;
        // blendState differs from state while the renderer cross-fades between two shapes.
        public int blendState = -1;
        /** When the current blend began. */
        public long blendAt;
        public Map<String, float[]> shownBones = new HashMap<>();
        public Map<String, float[]> blendFrom = new HashMap<>();
        public int armPoints;
        public float shownYaw = Float.NaN, droop, bank, tilt, climb;
        // Server-sent finger and palm points, and the renderer's shown copies.
        public Vec3 fingers, palm, shownFingers, shownPalm;
        /** Steered reach length the server sent ({@code 0} when not steered), and the previous one. */
        public float steer, wasSteer;
        /**
         * Whether the server sent an origin ({@code originX..}), an offset from the bearer
         * read by {@link #origin}.
         */
        public boolean hasOrigin;
        public double originX, originY, originZ;
        /** Where the renderer drew this hand this frame. */
        public Vec3 drawnAt;
        /** The limb's cut position. */
        public float cut;
        /** The cut-off piece and the remaining stump. */
        public Vec3[] piece, stump;
        /** Tick of the last cut, {@code -1} when never cut. */
        public long cutTick = -1L;
        /** Coil id this hand holds, {@code -1} otherwise. */
        public int coil = -1;
        /** Spin axis; defaults to +X. */
        public Vec3 spin = new Vec3(1, 0, 0);
        /** Accumulated spin angle. */
        public float tumble;

        /** The hand's world position for this frame. */
        public Vec3 at(Entity bearer, float partialTick) {
            // State 25 pins the hand just below the bearer's position and skips interpolation,
            // steering and easing entirely.
            if (state == 25) {
                return bearer.m_20318_(partialTick).m_82520_(0, -0.12, 0);
            }
            // The local player's steered hand follows the live eye position and look direction.
            if (steer > 0 && bearer instanceof Player player) {
                Minecraft mc = Minecraft.m_91087_();
                // Only the local player's own steered hand tracks the live view; other players'
                // steered hands fall through to the server offsets.
                if (player == mc.f_91074_) {
                    // The length is interpolated only when a previous length exists, so a fresh
                    // steer starts at full length instead of growing from zero; e.g. wasSteer 4,
                    // steer 6, partialTick 0.5 gives 5.
                    float length = wasSteer > 0 ? wasSteer + (steer - wasSteer) * partialTick : steer;
                    return Reach.tip(player.m_20299_(partialTick), player.m_20252_(partialTick), length, slot);
                }
            }
            // Linear blend from the previous to the latest server value: at partialTick 0 the hand
            // sits at was, and at 1 at the new value.
            double lx = wasX + (x - wasX) * partialTick;
            double ly = wasY + (y - wasY) * partialTick;
            double lz = wasZ + (z - wasZ) * partialTick;
            // Fixed hands are absolute positions, so they are neither eased nor added to the
            // bearer.
            if (fixed) return new Vec3(lx, ly, lz);
            ease(lx, ly, lz);                        // glide the offset, don't snap it
            // The eased offset rides on the bearer's current position, so the body never lags;
            // only the hand's offset from it does.
            return bearer.m_20318_(partialTick).m_82520_(shownX, shownY, shownZ);
        }

        /**
         * Glide the hand's offset from the bearer toward the server's target: exponentially at
         * {@link #EASE_RATE}, and held within {@link #LAG_MOST} of the target.
         */
        private void ease(double tx, double ty, double tz) {
            long now = Util.m_137550_();
            if (shownAt == 0) {                      // first sight: spawn on target
                shownX = tx; shownY = ty; shownZ = tz;
            } else if (now != shownAt) {
                // The elapsed time is capped at 0.1 s, so a stall can move the hand at most
                // 1-exp(-1.2), about 70%, of the gap in one call. A 50 ms frame gives step
                // 1-exp(-0.6), about 0.45.
                double step = 1.0 - Math.exp(-EASE_RATE * Math.min(0.1, (now - shownAt) / 1000.0));
                shownX += (tx - shownX) * step;
                shownY += (ty - shownY) * step;
                shownZ += (tz - shownZ) * step;
                // Cap the lag at a fraction of the hand's own distance from the body.
                double most = LAG_MOST * Math.sqrt(tx * tx + ty * ty + tz * tz);
                double dx = tx - shownX, dy = ty - shownY, dz = tz - shownZ;
                double lag = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Worked case: target (2,0,0) with the shown offset at the origin gives step 0.45
                // and a shown x of 0.90. The lag is 1.10 against a cap of 0.20*2 = 0.40, so the
                // point is pulled onto the target side to x = 1.6. A zero-length target has a cap
                // of 0, so the offset snaps onto it.
                if (lag > most && lag > 1.0e-6) {
                    double pull = most / lag;
                    shownX = tx + (shownX - tx) * pull;
                    shownY = ty + (shownY - ty) * pull;
                    shownZ = tz + (shownZ - tz) * pull;
                }
            }
            // Updated on every path, including first sight, so the next call measures only the
            // time since this one.
            shownAt = now;
        }

        /** World position of the server-sent origin, offset from the bearer. */
        public Vec3 origin(Entity bearer, float partialTick) {
            return bearer.m_20318_(partialTick).m_82520_(originX, originY, originZ);
        }

        /** Whether this hand's state is one that is steered. */
        public boolean steered() {
            // States 1, 2, 7 and 3 count as steered; steering and pullable both rely on this list.
            return state == 1
                    || state == 2
                    || state == 7
                    || state == 3;
        }
    }

    /** A bearer's hand set, with its carrier id and liveness. */
    public static final class Set {
        /**
         * Copied from each packet; -1 until the first packet arrives.
         */
        public int carrier = -1;
        public boolean faint;
        /** Game time of the last packet that touched this set. */
        public long heardAt;

        /** The set was heard from within the last 10 game ticks. */
        public boolean fresh() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // False while there is no client level; otherwise a set last heard at time 100 stays
            // fresh through time 110.
            return level != null && (level.m_46467_() - this.heardAt) <= 10L;
        }
        /** The set's hands, keyed by slot. */
        private final Map<Integer, Hand> bySlot = new TreeMap<>();

        /** Every hand the set currently carries, in slot order. */
        public Collection<Hand> hands() {
            return bySlot.values();
        }
    }

    /**
     * Shared by every static method here; a bearer's entry exists only while its latest packet
     * carried at least one hand.
     */
    private static final Map<UUID, Set> BEARERS = new HashMap<>();

    private ClientHands() {}

    public static void accept(SlothNetwork.HandsMsg msg) {
        // The set is created before the hands are read, and removed at the end if the packet
        // carried none.
        Set set = BEARERS.computeIfAbsent(msg.bearer(), uuid -> new Set());
        set.carrier = msg.carrier();
        set.faint = msg.faint();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Falls back to 0 when no level is loaded, which makes fresh false once a level exists.
        set.heardAt = level == null ? 0L : level.m_46467_();
        // Slots named in this packet; any others are dropped after the loop.
        java.util.Set<Integer> alive = new HashSet<>();
        for (SlothNetwork.HandsMsg.Paw paw : msg.hands()) {
            alive.add(paw.slot());
            Hand hand = set.bySlot.get(paw.slot());
            if (hand == null) {
                hand = new Hand();
                hand.slot = paw.slot();
                hand.fixed = paw.fixed();
                // A new hand starts with was equal to its first position, so it does not sweep in
                // from the origin on its first frame.
                hand.wasX = paw.x(); hand.wasY = paw.y(); hand.wasZ = paw.z();
                set.bySlot.put(paw.slot(), hand);
            } else {
                // The current values become the previous ones before the packet's values overwrite
                // them at the end of the loop.
                hand.wasX = hand.x; hand.wasY = hand.y; hand.wasZ = hand.z;
            }
            // A change of fixed mode restarts easing and interpolation at the new position.
            if (hand.fixed != paw.fixed()) {
                // Resetting shownAt makes ease place the hand on its target again. Copying the new
                // position into was removes the blend between the old and new coordinate meanings.
                hand.shownAt = 0;
                hand.wasX = paw.x(); hand.wasY = paw.y(); hand.wasZ = paw.z();
            }
            // A hand that has just been cut hands its cut to the severed-limb tracker.
            if (paw.state() == 28 && hand.state != 28) {
                ClientSevered.cut(msg.bearer(), hand, paw.cut());
            }
            hand.state = paw.state();
            hand.size = paw.size();
            // The packet's yaw uses 256 steps per turn; 64 becomes 90 degrees.
            hand.yaw = paw.yaw() * 360f / 256f;
            hand.facing = paw.facing();
            hand.leg = paw.leg();
            hand.mirrored = paw.mirrored();
            hand.tool = paw.tool();
            hand.fixed = paw.fixed();
            hand.x = paw.x(); hand.y = paw.y(); hand.z = paw.z();
            hand.hasOrigin = paw.hasOrigin();
            hand.originX = paw.originX(); hand.originY = paw.originY(); hand.originZ = paw.originZ();
            // The old length is kept so at can interpolate between the two lengths.
            hand.wasSteer = hand.steer;
            hand.steer = paw.steer();
            hand.fingers = paw.fingers();
            hand.palm = paw.palm();
            // Register the coil this hand holds, if any.
            hand.coil = paw.coil();
            // Every packet that reports a coil registers it again, not only the first one.
            if (hand.coil >= 0) ClientCoils.held(hand.coil);
            // When the server stops sending finger points, the renderer's shown copies are cleared
            // too.
            if (hand.fingers == null) { hand.shownFingers = null; hand.shownPalm = null; }
        }
        // Hands missing from this packet are removed from the set.
        set.bySlot.keySet().removeIf(slot -> !alive.contains(slot));
        // An empty set is dropped, so of returns null and visible is false for that bearer.
        if (set.bySlot.isEmpty()) BEARERS.remove(msg.bearer());
    }

    /** A bearer's hand set, or {@code null} when nothing is out. */
    public static Set of(UUID bearer) {
        return BEARERS.get(bearer);
    }

    public static Map<UUID, Set> all() {
        // Returns the live map, not a copy; any change made through it alters this state directly.
        return BEARERS;
    }

    /** A bearer has a hand set worth drawing: present, not faint, and recently heard from. */
    public static boolean visible(UUID bearer) {
        Set set = BEARERS.get(bearer);
        return set != null && !set.faint && set.fresh();
    }

    /** A bearer has a steered hand or a hand in state 6. */
    public static boolean pullable(UUID bearer) {
        Set set = BEARERS.get(bearer);
        if (set == null) return false;
        for (Hand hand : set.hands()) {
            // A hand counts when it is steered or in state 6; the first match ends the search.
            if (!hand.steered() && hand.state != 6) continue;
            return true;
        }
        return false;
    }

    /** A bearer has a steered hand. */
    public static boolean steering(UUID bearer) {
        Set set = BEARERS.get(bearer);
        if (set == null) return false;
        for (Hand hand : set.hands()) {
            if (hand.steered()) return true;
        }
        return false;
    }

    /** The bearer's hands in the reaching state, in slot order. */
    public static List<Hand> reaching(UUID bearer) {
        // A new list on each call, empty when the bearer has no set.
        List<Hand> out = new ArrayList<>();
        Set set = BEARERS.get(bearer);
        if (set == null) return out;
        for (Hand hand : set.hands()) {
            if (hand.state == 1) out.add(hand);
        }
        return out;
    }

    public static void forget() {
        // Coils are cleared together with the hands, so no coil registration outlives the hands
        // that held it.
        BEARERS.clear();
        ClientCoils.forget();
    }
}
