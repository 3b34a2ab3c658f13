/*
 * Animates and draws a client-side creature body that stands in for a player, and keeps its
 * per-entity life span. Network messages go to accept(), which records an expiry tick in UNTIL and
 * a Life in LIVES. The client tick then advances each Life from the player's movement and hand
 * contacts, and drops entries once they expire. At render time, build() bakes an icosphere body,
 * veins and skin-textured clothes once. prepare() then copies one entity's interpolated motion
 * into static w* fields, which warp() reads to deform every body vertex, vein end, arm shoulder
 * and clothing corner. Because warp() and the SCRATCH arrays are shared statics, prepare() must
 * run for an entity before any warp() call for that entity's frame.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.client.AnimationPass;
import com.alvevo.authcore.client.CameraFx;
import com.alvevo.authcore.client.FastTris;
import com.alvevo.authcore.toolkit.Spring;
import com.alvevo.sloth.MassActs;
import com.alvevo.sloth.MassGait;
import com.alvevo.sloth.SlothClientConfig;
import com.alvevo.sloth.SlothNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientMass {

    /**
     * Extra ticks of life granted by each "on" message. A message at game tick 1000 keeps the form
     * until tick 1040 unless another message refreshes it first.
     */
    private static final int UNTIL_EXTRA = 40;
    /** entity id -> time to drop the model. */
    private static final Map<Integer, Long> UNTIL = new HashMap<>();

    /** Body radii that map the unit sphere onto the body (x, y, z). */
    static final float[] BODY_R = {2.0f, 1.6f, 3.3f};
    /**
     * Z offset of the body centre. warp() uses it as the origin of the axis parameter t and as the
     * pivot for squash and climbing tilt.
     */
    private static final float BODY_Z = -0.2f;
    /** World scale of the whole mass. */
    static final float SIZE = 0.80f;

    /**
     * The proportion curve along the body axis: (t, breadth, height offset), t running from the
     * back at -1 to the head at 1.
     */
    private static final float[][] LARVA = {{-1.00f, 0.62f, 1.05f}, {-0.60f, 0.85f, 1.55f},
            {-0.20f, 1.02f, 2.00f}, {0.12f, 1.06f, 2.05f}, {0.40f, 0.70f, 1.62f}, {0.66f, 1.08f, 1.30f},
            {0.86f, 1.28f, 1.25f}, {1.00f, 1.30f, 1.25f}};
    /** Belly segmentation rings: depth and frequency along the body axis. */
    private static final float RING_DEPTH = 0.035f;
    /**
     * Frequency of the rib cosine along t. One ring spans about 2π/17.5 ≈ 0.36 in t, so the -1 to
     * 0.30 stretch holds roughly three and a half rings.
     */
    private static final float RING_RATE = 17.5f;
    /** The fresnel rim blends the body toward SHADE. */
    private static final float[] BELLY = rgb(0x0E171B), BELLY_DARK = rgb(0x0A1214), VEIN = rgb(0x321B7F);
    /**
     * SHADE is the target colour of the fresnel rim for both body and arms. The ARM colours feed
     * Arm.tone(): base, lit, crease band and ridge.
     */
    static final float[] SHADE = rgb(0x3A0F6E), ARM_DARK = rgb(0x050E0E), ARM = rgb(0x0D1414),
            ARM_LIT = rgb(0x191E1A), ARM_RIDGE = rgb(0x222320);
    static final float HAND_SHADE = 0.75f;

    /**
     * Unpacks a 0xRRGGBB int into three 0..1 floats. For example, 0xFF8000 gives {1, 0.502, 0}.
     */
    private static float[] rgb(int c) {
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** The point the body grows out of and shrinks back into. */
    private static final float[] BACK = {0f, 1.25f, -0.30f};

    /** Per-player animation state of the mass. */
    private static final class Life {
        /**
         * Game tick at which this Life was created. It is the start of emergence in grown() and
         * the zero point of the twitch age.
         */
        float born;
        /**
         * -1 while present. Otherwise it holds the tick dissolving began, which grown() shrinks
         * from and onSize() checks with leaving >= 0.
         */
        float leaving = -1;
        /**
         * Each value has a was* copy from the previous tick, so prepare() can blend the two by the
         * partial tick.
         */
        float walk, wasWalk, sag, wasSag, turn, wasTurn, crawl, wasCrawl;
        float lookYaw, wasLookYaw, lookPitch, wasLookPitch;
        /**
         * Position and body yaw from the previous tick, used to derive per-tick deltas.
         */
        double lastX, lastZ, lastY;
        float lastYaw;
        float tilt, wasTilt;
        /**
         * Render-side eased yaw owned by shownYaw(). yawAt is a wall-clock millisecond stamp, and
         * 0 means no frame has set it yet.
         */
        float yaw;
        long yawAt;
        /**
         * False until the first tick, so the first deltas read as zero instead of a jump from the
         * unset zero position.
         */
        boolean seen;
        /**
         * Current act id, with 0 for none. actAt is the game tick the act started, which sets the
         * act's pose time and impact frame.
         */
        int act;
        long actAt;
        /** Damped springs for the whole-body motion. */
        final Spring sway = new Spring(1.8f, 0.45f, 0f), roll = new Spring(1.8f, 0.45f, 0f),
                heave = new Spring(3.0f, 0.35f, 0f), leanZ = new Spring(1.4f, 0.4f, 0f),
                leanX = new Spring(1.4f, 0.4f, 0f);
        /**
         * Spring values from the previous tick, for interpolation in prepare().
         */
        float wasSway, wasRoll, wasHeave, wasLeanZ, wasLeanX;
        /**
         * Indexed by leg mod 8. planted is the height where a foot last held still, and lift is
         * the foot's normalized height above that.
         */
        final float[] lift = new float[8], planted = new float[8];
        /**
         * Landing impulse: each landing adds 0.07, and the total decays by 0.7 per tick.
         */
        float bounce;
        /**
         * Previous body-frame velocity, kept so the next tick can take the difference as
         * acceleration.
         */
        float lastVx, lastVz;
        /**
         * Eased toward 1 while any non-leg hand is in state 4, and toward 0 otherwise.
         */
        float frenzy, wasFrenzy;
        /** Idle twitch: its direction, when it started and when the next one is due. */
        float twX, twY = 1, twZ, twAt = -100, nextTwitch = 60;

        /** Advances the body's motion by one tick from the player's movement and the hands' contacts. */
        void tick(Player p, ClientHands.Set s, long now) {
            // Snapshots every previous-tick value before any update below; moving these after the
            // updates would make prepare() interpolate between equal values and the motion would
            // step per tick.
            wasSway = sway.get();
            wasRoll = roll.get();
            wasHeave = heave.get();
            wasLeanZ = leanZ.get();
            wasLeanX = leanX.get();
            wasFrenzy = frenzy;
            wasWalk = walk;
            wasSag = sag;
            wasTurn = turn;
            wasCrawl = crawl;
            wasLookYaw = lookYaw;
            wasLookPitch = lookPitch;
            // Horizontal movement since the last tick, forced to zero on the first tick.
            double mdx = seen ? p.m_20185_() - lastX : 0, mdz = seen ? p.m_20189_() - lastZ : 0;
            wasTilt = tilt;
            // Eases 15% per tick toward 1 while the player rose more than 0.1 blocks since the
            // last tick, and toward 0 otherwise. One climbing tick from rest gives 0.15.
            tilt += (((seen && p.m_20186_() - lastY > 0.1) ? 1f : 0f) - tilt) * 0.15f;
            lastY = p.m_20186_();
            // The wrapped body-yaw change, so crossing ±180° reads as a small turn rather than
            // nearly a full one.
            float yawTurn = seen ? Mth.m_14177_(p.f_20883_ - lastYaw) : 0;
            lastX = p.m_20185_();
            lastZ = p.m_20189_();
            lastYaw = p.f_20883_;
            seen = true;
            // Horizontal speed is normalized so 0.35 blocks per tick is full walk, capped at 1,
            // and eased 18% per tick. At 0.175 blocks per tick the target is 0.5, and walk goes
            // from 0 to 0.09 on the first tick.
            walk += (Math.min(1f, (float) Math.sqrt(mdx * mdx + mdz * mdz) / 0.35f) - walk) * 0.18f;
            // A yaw change of 8° per tick saturates the turn target at ±1. The value then eases
            // 20% per tick.
            turn += (Mth.m_14036_(yawTurn / 8f, -1, 1) - turn) * 0.20f;
            // crawl is a phase that only grows, and it is read only inside sines in warp().
            crawl += 0.08f + walk * 0.20f; // idle creep + real gait when moving
            int movingHands = 0;
            // Counts hands whose height changed by more than 0.01 this tick. Each counted hand
            // adds 0.025 to the sag target, so four moving hands aim for 0.1.
            if (s != null) for (var h : s.hands()) if (Math.abs(h.y - h.wasY) > 0.01) movingHands++;
            sag += (0.025f * movingHands - sag) * 0.15f;
            /* The head follows the player's look, clamped to what the neck can do. */
            lookYaw += (Mth.m_14036_(Mth.m_14177_(p.f_20885_ - p.f_20883_), -40, 40)
                    - lookYaw) * 0.25f;
            // The look pitch is clamped to ±28° and eased like the yaw above.
            lookPitch += (Mth.m_14036_(p.m_146909_(), -28, 28) - lookPitch) * 0.25f;
            // tx sums signed leg lift for sway and roll, ty sums unsigned lift for heave, and
            // frenzied flags a non-leg hand in state 4.
            float tx = 0, ty = 0, frenzied = 0;
            int contacts = 0;
            if (s != null) for (var h : s.hands()) {
                /* Hands that are not legs only drive the frenzy. */
                if (h.leg < 0) {
                    if (h.state == 4) frenzied = 1;
                    continue;
                }
                // Leg numbers fold into eight slots, so legs 8 and above share lift and planted
                // state with lower ones.
                int i = h.leg % lift.length;
                /* A foot that holds still marks the ground; how far it lifts above that drives
                   the body's sway and heave. */
                boolean still = Math.abs(h.y - h.wasY) < 0.004 && Math.abs(h.x - h.wasX) < 0.004
                        && Math.abs(h.z - h.wasZ) < 0.004;
                // planted changes only while the foot is still on all three axes (under 0.004).
                // While the foot moves, its lift is measured against its last rest height.
                if (still) planted[i] = (float) h.y;
                // Lift is the height above the planted level divided by 1.2 and clamped. A foot
                // 0.6 above its rest reads 0.5, and one below it reads 0.
                float l = Mth.m_14036_((float) (h.y - planted[i]) / 1.2f, 0, 1);
                // The bounce is added only when the previous lift exceeded 0.1 and the new lift is
                // under 0.03.
                if (lift[i] > 0.1f && l < 0.03f) bounce += 0.07f; // a landing foot reads as a bounce
                lift[i] = l;
                // Legs in MassGait set 0 push tx positive and the others push it negative, so
                // alternating sets rock the body from side to side.
                tx += (MassGait.set(i) == 0 ? 1 : -1) * l;
                ty += l;
                contacts++;
            }
            // The bounce decays every tick: a single landing of 0.07 becomes 0.049 on the next
            // tick.
            bounce *= 0.7f;
            // Averages over leg contacts. With no legs, inv is 0 and the stride targets fall to
            // zero instead of dividing by zero.
            float inv = contacts > 0 ? 1f / contacts : 0;
            /* Body-frame velocity for inertia. */
            float yr = lastYaw * 0.017453292f, cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr);
            // Rotates the world delta into the body frame, giving vz along the facing and vx
            // sideways.
            float vx = (float) (mdx * cy + mdz * sy), vz = (float) (-mdx * sy + mdz * cy);
            // Acceleration is the change in body-frame velocity between consecutive ticks.
            float axl = vx - lastVx, azl = vz - lastVz;
            lastVx = vx;
            lastVz = vz;
            /* Damped-spring targets for the whole-body motion: leg-stride sway and roll, turn and
               acceleration roll, bounce and lift heave, and inertia lean. */
            sway.update(tx * inv * 0.16f, DT);
            // Roll combines stride roll, leaning against the turn, and sideways acceleration
            // clamped to ±0.12.
            roll.update(tx * inv * 0.08f - turn * 0.07f + Mth.m_14036_(axl * 4f, -0.12f, 0.12f),
                    DT);
            // Heave is positive on landings and negative as the legs lift on average. warp()
            // subtracts it from height and also uses 0.6 of it as squash.
            heave.update(bounce - ty * inv * 0.06f, DT);
            // Forward and sideways acceleration, times 7 and clamped to ±0.6, drive the two lean
            // springs.
            leanZ.update(Mth.m_14036_(azl * 7f, -0.6f, 0.6f), DT);
            leanX.update(Mth.m_14036_(axl * 7f, -0.6f, 0.6f), DT);
            // Frenzy eases 20% per tick toward the flag.
            frenzy += (frenzied - frenzy) * 0.2f;
            /* An irregular idle twitch, only while mostly still and not acting. */
            float age = now - born;
            // Direction and timing come from sines of age × 12.9898, so they vary without a random
            // source. twY stays within 0.4 to 1, biasing the twitch upward, and the next twitch
            // falls 50 to 140 ticks later.
            if (age > nextTwitch && walk < 0.3f && act == MassActs.NONE) {
                float h = age * 12.9898f;
                twX = Mth.m_14031_(h);
                twY = 0.4f + 0.6f * Math.abs(Mth.m_14031_(h * 1.7f));
                twZ = Mth.m_14089_(h * 0.6f);
                twAt = age;
                nextTwitch = age + 50 + 90 * Math.abs(Mth.m_14031_(h * 2.3f));
            }
            // An act ends after MassActs.length(act, 65) ticks. The same 65 is passed to
            // MassActs.pose() in prepare().
            if (act != MassActs.NONE && now - actAt > MassActs.length(act, 65)) act = MassActs.NONE;
            // Runs after the act may have ended this tick, so an act that has just expired
            // produces no impact.
            impact(p, now);
        }

        /* The impact frame of each act shakes the camera of a nearby viewer, fading with distance. */
        private long lastImpact = -1;

        private void impact(Player p, long now) {
            // Tick offset within each act at which it lands: 14 for act 1, 17 for act 2, and 0
            // (its first tick) for act 4. Other acts never shake the camera.
            int frame = switch (act) {
                case MassActs.CRUSH -> MassActs.CRUSH_HIT;
                case MassActs.MAUL -> MassActs.MAUL_HIT;
                case MassActs.LAND -> 0;
                default -> -1;
            };
            // Fires only when the elapsed ticks equal the frame exactly. lastImpact stops a second
            // shake on the same game tick.
            if (frame < 0 || now - actAt != frame || lastImpact == now) return;
            lastImpact = now;
            // The viewing local player, who receives the shake.
            Player me = Minecraft.m_91087_().f_91074_;
            if (me == null) return;
            // Falls linearly from 1 next to the mass to 0 at 28 blocks. At 14 blocks near is 0.5,
            // so act 1 shakes with 2.6 × 0.5 = 1.3.
            float near = 1f - Mth.m_14036_(me.m_20270_(p) / 28f, 0, 1);
            if (near <= 0) return;
            float strength = act == MassActs.LAND ? 3.2f : act == MassActs.CRUSH ? 2.6f : 1.8f;
            CameraFx.shake(act == MassActs.LAND ? 9 : 6, strength * near);
        }

        /** Scale over emergence (24 ticks) and dissolution (14 ticks). */
        float grown(double t) {
            // e runs from -1 to 0 over 24 ticks, and g = 1 + 2.2e³ + 1.2e² goes from 0 to 1. At e
            // = -0.5 (tick 12), g = 1 − 0.275 + 0.3 = 1.025. The curve peaks near 1.05 around tick
            // 15 before settling.
            float e = Mth.m_14036_((float) (t - born) / 24f, 0, 1) - 1;
            float g = 1 + 2.2f * e * e * e + 1.2f * e * e;
            if (leaving >= 0) {
                // d runs from 0 to 1 over 14 ticks, and the scale is multiplied by 1 − d². Seven
                // ticks into dissolving, the factor is 0.75.
                float d = Mth.m_14036_((float) (t - leaving) / 14f, 0, 1);
                g *= 1 - d * d;
            }
            return g;
        }
    }

    /**
     * Entity id to animation state. Entries are created only by accept() and removed together with
     * UNTIL entries in onTick().
     */
    private static final Map<Integer, Life> LIVES = new HashMap<>();

    /* The frame's interpolated motion, set by prepare() and read by warp(). */
    private static float wTime, wWalk, wSag, wTurn, wCrawl, wGrown = 1;
    private static float wLookYaw, wLookPitch;
    private static float wTilt;
    private static float wSway, wRoll, wHeave, wLeanZ, wLeanX, wFrenzy, wTwitch, wTwX, wTwY, wTwZ;
    /** Act pose channels: rear, push forward, sink, squash. */
    private static final float[] wAct = new float[4];
    /**
     * One tick in seconds, the step given to every Spring update.
     */
    private static final float DT = 0.05f;

    /** Starts an act on the given entity's mass. */
    public static void act(int entity, int act) {
        // Ignored when there is no world or the entity has no Life. Otherwise the act timer
        // restarts from the current game tick, even if an act was already running.
        Minecraft mc = Minecraft.m_91087_();
        Life life = LIVES.get(entity);
        if (mc.f_91073_ != null && life != null) {
            life.act = act;
            life.actAt = mc.f_91073_.m_46467_();
        }
    }

    /**
     * An "on" message refreshes the expiry. It creates a new Life only when there is none or the
     * current one is dissolving, so "on" during dissolve restarts emergence from scale zero.
     */
    public static void accept(SlothNetwork.MassMsg m) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        Life life = LIVES.get(m.entity());
        if (m.on()) {
            // Every "on" pushes the expiry to now + 40, so steady messages keep the form alive
            // indefinitely.
            UNTIL.put(m.entity(), now + UNTIL_EXTRA);
            if (life == null || life.leaving >= 0) {
                life = new Life();
                life.born = now;
                LIVES.put(m.entity(), life);
            }
        } else if (life != null && life.leaving < 0) {
            life.leaving = now; // dissolve over time, then drop it
            // Matches the 14-tick dissolve in grown(). onTick() removes the entry once the stored
            // tick is below now, right after the scale reaches zero.
            UNTIL.put(m.entity(), now + 14);
        }
        /* Refresh the bounding box for the changed form. */
        if (mc.f_91073_.m_6815_(m.entity()) instanceof Player p) p.m_6210_();
    }

    /** Whether this is the local player seen in first person. */
    static boolean ownFirstPerson(Player p) {
        // True only for the local player while the camera setting reports first person.
        Minecraft mc = Minecraft.m_91087_();
        return p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }

    /** Whether the entity currently has the mass form. */
    public static boolean on(int entity) {
        // True through emergence, the 40-tick grace period and dissolving, because only onTick()
        // expiry removes the key.
        return UNTIL.containsKey(entity);
    }

    /** Whether the mass draws this player's arms: not in one's own first-person view. */
    public static boolean drawsArms(Player bearer) {
        return on(bearer.m_19879_()) && !ownFirstPerson(bearer);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While paused, nothing advances. With no world, all state is cleared so entity ids from a
        // previous world cannot carry over.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null) {
                UNTIL.clear();
                LIVES.clear();
            }
            return;
        }
        long now = mc.f_91073_.m_46467_();
        /* Players with hands who are not in mass form get the base aura. */
        for (Player p : mc.f_91073_.m_6907_()) {
            // Players in mass form get null here and skip the base aura, because the loop below
            // emits the mass aura for them.
            var s = on(p.m_19879_()) ? null : ClientHands.of(p.m_20148_());
            if (s != null && SlothClientConfig.HAND_AURA.get()) MassFx.emitBase(mc, p, s, now);
        }
        // An explicit iterator lets expired entries be removed during the loop.
        Iterator<Map.Entry<Integer, Long>> it = UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // The stored expiry tick is exclusive: at tick 1040 an entry valued 1040 survives, and
            // it goes at 1041.
            if (en.getValue() < now) {
                it.remove(); // expired
                // Removing the Life before refreshing the size makes onSize() restore the normal
                // bounding box.
                LIVES.remove(en.getKey());
                if (mc.f_91073_.m_6815_(en.getKey()) instanceof Player p) p.m_6210_();
                continue;
            }
            // An entity that is not loaded is skipped without removal, and it still expires on
            // schedule.
            if (mc.f_91073_.m_6815_(en.getKey()) instanceof Player p) {
                var l = LIVES.get(en.getKey());
                // LIVES and UNTIL are filled together in accept(), but the null check covers a
                // Life missing for the same id.
                if (l != null) l.tick(p, ClientHands.of(p.m_20148_()), now);
                MassFx.emit(mc, p, now); // the aura
            }
        }
    }

    /** While a player is in mass form and not dissolving, their bounding box is the mass's. */
    @SubscribeEvent
    public static void onSize(EntityEvent.Size e) {
        // Applies only to entities in a client-side level.
        if (!e.getEntity().m_9236_().f_46443_) return;
        var l = LIVES.get(e.getEntity().m_19879_());
        // The normal size returns as soon as dissolving starts, because accept() requests a size
        // refresh at that moment.
        if (l == null || l.leaving >= 0) return;
        if (e.getEntity() instanceof Player) {
            // 2.7 wide and 2.6 tall, with the eye kept at 1.62.
            e.setNewSize(EntityDimensions.m_20395_(2.7f, 2.6f));
            e.setNewEyeHeight(1.62f);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderPlayerEvent.Pre e) {
        // Nothing is drawn during the first-person animation pass.
        if (AnimationPass.firstPerson()) return;
        Player p = e.getEntity();
        if (!on(p.m_19879_())) return;
        if (!(p instanceof AbstractClientPlayer me)) return;
        float pt = e.getPartialTick();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource buffer = e.getMultiBufferSource();
        // Bakes the meshes on the first render; later calls return at once.
        build();
        /* Body yaw, eased on its own so the body and the arms oriented by it lag the aim. */
        float yw = shownYaw(p, pt);
        Minecraft mc = Minecraft.m_91087_();
        Vec3 feet = p.m_20318_(pt);
        // Camera position relative to the feet, in body space. It drives the fresnel rims and the
        // facing of line quads.
        float[] lp = local(mc.f_91063_.m_109153_().m_90583_().m_82546_(feet), yw);
        // The entity's tick count plus the partial tick drives the skin wobble.
        float t = p.f_19797_ + pt;
        /* Once grown far enough, the mass replaces the player model. */
        float c = prepare(p.m_19879_(), mc.f_91073_.m_46467_() + (double) pt, pt);
        // By grown(), the scale reaches 0.6 about 4.4 ticks into emergence and falls below it
        // about 9 ticks into dissolving. Between those points the player model is hidden.
        boolean contains = c >= 0.6f;
        if (contains) e.setCanceled(true); // fully grown: the player model yields to the flesh
        // Rotating by -yaw puts the mesh in the body-local frame that local() produces. The
        // matching pop is the last step of this method.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yw));
        Matrix4f m = pose.m_85850_().m_252922_();
        // Body and arms share one consumer. Body triangles are sent as four vertices with the last
        // repeated, to match the four-vertex arm and line quads.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_269166_());
        drawBody(vc, m, lp, t);
        /* Leg hands are drawn as arms growing out of the body. */
        var s = ClientHands.of(p.m_20148_());
        if (s != null) for (var h : s.hands()) {
            // Hands of size 0.05 or less are skipped, and only leg hands become arms.
            if (h.size <= 0.05f) continue;
            // shapeOf() returns the slot's shared Arm, so it is drawn right after shaping, before
            // another hand can reshape it.
            if (h.leg >= 0) drawArm(vc, m, shapeOf(h, local(h.at(p, pt).m_82546_(feet), yw)), lp, t);
        }
        /* Glowing: the mesh is drawn again into the outline buffer. */
        if (MassGlow.onMass()) {
            OutlineBufferSource ob = mc.m_91269_().m_110109_();
            // Fixed outline colour split into its three channels.
            int rgb = 0x9A3CFF;
            ob.m_109929_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255);
            /* A plain white texture; the outline buffer supplies the colour. */
            VertexConsumer ov = ob.m_6299_(RenderType.m_110491_(new ResourceLocation("textures/misc/white.png")));
            drawBody(ov, m, lp, t);
            if (s != null) for (var h : s.hands()) {
                if (h.size <= 0.05f) continue;
                if (h.leg >= 0) drawArm(ov, m, shapeOf(h, local(h.at(p, pt).m_82546_(feet), yw)), lp, t);
            }
        }
        // The wearer is drawn only once the mass has replaced the player model, still inside this
        // method's pushed pose.
        if (contains) wearer(pose, buffer, e, me);
        pose.m_85849_();
    }

    /**
     * The displayed body yaw, eased toward the body rotation at a framerate-independent rate, so
     * the body lags the aim instead of snapping to it.
     */
    private static float shownYaw(Player p, float pt) {
        // Target body yaw, interpolated between the previous and current tick by the partial tick.
        float target = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        var l = LIVES.get(p.m_19879_());
        if (l == null) return target;
        // Uses wall-clock milliseconds, so the easing does not depend on tick timing.
        long now = Util.m_137550_();
        // The first frame snaps to the target. After that the yaw moves by 1 − exp(−7·dt), with dt
        // capped at 0.1 seconds. At 60 fps this is about 11% per frame, and after a long gap it is
        // about 50%.
        if (l.yawAt == 0) l.yaw = target;
        else l.yaw += Mth.m_14177_(target - l.yaw)
                * (float) (1 - Math.exp(-TURN_RATE * Math.min(0.1, (now - l.yawAt) / 1000.0)));
        l.yawAt = now;
        return l.yaw;
    }

    /** World delta → body space: rotate by the yaw so local +x is the body's right. */
    static float[] local(Vec3 d, float yawDegrees) {
        // Rotates about the vertical axis. At a yaw of 90°, local x equals world z and local z
        // equals −world x.
        float r = yawDegrees * 0.017453292f, c = Mth.m_14089_(r), s = Mth.m_14031_(r);
        return new float[]{(float) d.f_82479_ * c + (float) d.f_82481_ * s, (float) d.f_82480_,
                -(float) d.f_82479_ * s + (float) d.f_82481_ * c};
    }

    /**
     * Warps the baked samples into bodyLive and colours them, emits the triangles, then draws the
     * veins as lines over the warped skin.
     */
    private static void drawBody(VertexConsumer vc, Matrix4f m, float[] lp, float t) {
        /* Warp each sample and shade it toward SHADE with a wobbling fresnel rim. */
        int n = bodyPos.length / 3;
        for (int i = 0; i < n; i++) {
            SCRATCH[0] = bodyPos[i * 3];
            SCRATCH[1] = bodyPos[i * 3 + 1];
            SCRATCH[2] = bodyPos[i * 3 + 2];
            warp(SCRATCH);
            float px = SCRATCH[0], py = SCRATCH[1], pz = SCRATCH[2];
            bodyLive[i * 3] = px;
            bodyLive[i * 3 + 1] = py;
            bodyLive[i * 3 + 2] = pz;
            // The product of sines keeps iso between 0.3 and 1.0, so the rim strength wobbles over
            // the skin and over time.
            float iso = 0.65f + 0.35f * Mth.m_14031_(px * 3.1f + py * 2.3f + t * 0.15f)
                    * Mth.m_14031_(pz * 2.7f - t * 0.11f);
            // Uses the baked rest normals from build() with the warped position.
            float rim = fresnel(px, py, pz, bodyNormal[i * 3], bodyNormal[i * 3 + 1],
                    bodyNormal[i * 3 + 2], lp, 1.1f) * iso;
            if (rim > 1) rim = 1;
            bodyColour[i * 3] = bodyTone[i * 3] + (SHADE[0] - bodyTone[i * 3]) * rim;
            bodyColour[i * 3 + 1] = bodyTone[i * 3 + 1] + (SHADE[1] - bodyTone[i * 3 + 1]) * rim;
            bodyColour[i * 3 + 2] = bodyTone[i * 3 + 2] + (SHADE[2] - bodyTone[i * 3 + 2]) * rim;
        }
        // Each stored triangle a, b, c goes out as a, b, c, c.
        for (int i = 0; i < bodyFaces.length; i += 3) {
            int a = bodyFaces[i], b = bodyFaces[i + 1], c = bodyFaces[i + 2];
            bodyVertex(vc, m, a);
            bodyVertex(vc, m, b);
            bodyVertex(vc, m, c);
            bodyVertex(vc, m, c);
        }
        /* Veins: camera-facing quads over the skin. */
        for (int i = 0; i < veins.length; i += 7) {
            SCRATCH[0] = veins[i];
            SCRATCH[1] = veins[i + 1];
            SCRATCH[2] = veins[i + 2];
            SCRATCH2[0] = veins[i + 3];
            SCRATCH2[1] = veins[i + 4];
            SCRATCH2[2] = veins[i + 5];
            warp(SCRATCH);
            warp(SCRATCH2);
            line(vc, m, SCRATCH[0], SCRATCH[1], SCRATCH[2], SCRATCH2[0], SCRATCH2[1], SCRATCH2[2],
                    veins[i + 6], lp);
        }
    }

    /**
     * Emits one body sample from bodyLive and bodyColour, the arrays filled by the first loop of
     * drawBody().
     */
    private static void bodyVertex(VertexConsumer vc, Matrix4f m, int i) {
        put(vc, m, bodyLive[i * 3], bodyLive[i * 3 + 1], bodyLive[i * 3 + 2], bodyColour[i * 3],
                bodyColour[i * 3 + 1], bodyColour[i * 3 + 2]);
    }

    /** Fresnel rim factor: grows toward 1 where the surface is seen edge-on. */
    private static float fresnel(float x, float y, float z, float nx, float ny, float nz, float[] lp,
        float power) {
        // View vector from the point toward the camera. A camera sitting on the point gives 0.
        float vx = lp[0] - x, vy = lp[1] - y, vz = lp[2] - z;
        float d = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        if (d < 1e-4f) return 0;
        // f is 1 minus the absolute cosine between normal and view. A 60° angle gives cosine 0.5,
        // f = 0.5, and a result of 0.25 × power.
        float f = 1 - Math.abs(nx * vx + ny * vy + nz * vz) / d;
        return f * f * power;
    }

    /** Draws one shaped arm: the tube and its ridge lines. */
    private static void drawArm(VertexConsumer vc, Matrix4f m, Arm a, float[] lp, float t) {
        // The first loop recolours every ring including the last, and the second emits quads
        // between ring i and ring i+1.
        int cols = ARM_SIDES;
        /* Fresnel-darkened skin with a slow wobble. */
        for (int i = 0; i <= ARM_RINGS; i++) for (int s = 0; s < cols; s++) {
            int k = (i * cols + s) * 3;
            // twist stays between 0.4 and 1.0, wobbling per ring and side as time passes.
            float twist = 0.7f + 0.3f * Mth.m_14031_(i * 0.5f + s + t * 0.2f + a.phase);
            float rim = fresnel(a.pos[k], a.pos[k + 1], a.pos[k + 2], a.normal[k], a.normal[k + 1],
                    a.normal[k + 2], lp, 1.05f) * twist;
            if (rim > 1) rim = 1;
            a.colour[k] = a.tone[k] + (SHADE[0] - a.tone[k]) * rim;
            a.colour[k + 1] = a.tone[k + 1] + (SHADE[1] - a.tone[k + 1]) * rim;
            a.colour[k + 2] = a.tone[k + 2] + (SHADE[2] - a.tone[k + 2]) * rim;
        }
        for (int i = 0; i < ARM_RINGS; i++) for (int s = 0; s < cols; s++) {
            // The side index wraps, so the last column joins the first and closes the tube.
            int s2 = (s + 1) % cols;
            armVertex(vc, m, a, i, s);
            armVertex(vc, m, a, i, s2);
            armVertex(vc, m, a, i + 1, s2);
            armVertex(vc, m, a, i + 1, s);
        }
        /* Ridge lines running along parts of the arm, lifted slightly off the surface. */
        for (int[] ln : ARM_LINES) {
            // Each ridge is shifted by the integer part of phase. Slot 3 has phase 5.1, which
            // moves every ridge by five sides.
            int s = (ln[0] + (int) a.phase) % cols;
            for (int i = ln[1]; i < ln[2]; i++) {
                int k = (i * cols + s) * 3;
                int k2 = ((i + 1) * cols + s) * 3;
                int kp = i * 3, kp2 = (i + 1) * 3;
                float lift = 1.02f;
                line(vc, m, a.path[kp] + (a.pos[k] - a.path[kp]) * lift,
                        a.path[kp + 1] + (a.pos[k + 1] - a.path[kp + 1]) * lift,
                        a.path[kp + 2] + (a.pos[k + 2] - a.path[kp + 2]) * lift,
                        a.path[kp2] + (a.pos[k2] - a.path[kp2]) * lift,
                        a.path[kp2 + 1] + (a.pos[k2 + 1] - a.path[kp2 + 1]) * lift,
                        a.path[kp2 + 2] + (a.pos[k2 + 2] - a.path[kp2 + 2]) * lift, 0.016f, lp);
            }
        }
    }

    private static void armVertex(VertexConsumer vc, Matrix4f m, Arm a, int ring, int s) {
        int k = (ring * ARM_SIDES + s) * 3;
        put(vc, m, a.pos[k], a.pos[k + 1], a.pos[k + 2], a.colour[k], a.colour[k + 1], a.colour[k + 2]);
    }

    /** A camera-facing quad of width w, so the line reads from any angle. */
    private static void line(VertexConsumer vc, Matrix4f m, float ax, float ay, float az, float bx,
        float by, float bz, float w, float[] lp) {
        // The perpendicular is the segment crossed with the view vector, so the quad's width faces
        // the camera.
        float vx = lp[0] - ax, vy = lp[1] - ay, vz = lp[2] - az;
        float ax2 = bx - ax, ay2 = by - ay, az2 = bz - az;
        float px = ay2 * vz - az2 * vy, py = az2 * vx - ax2 * vz, pz = ax2 * vy - ay2 * vx;
        float pl = Mth.m_14116_(px * px + py * py + pz * pz);
        // No quad is drawn when the segment is zero-length or points straight at the camera.
        if (pl < 1e-6f) return;
        /* Width floored by distance so far lines stay visible. */
        float dist = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        // Half-width is max(w, 0.0011 × distance), divided by |p| to normalise. For w = 0.016 at
        // 20 blocks, the distance term of 0.022 wins.
        float half = Math.max(w, dist * 0.0011f) / pl;
        px *= half;
        py *= half;
        pz *= half;
        put(vc, m, ax - px, ay - py, az - pz, VEIN[0], VEIN[1], VEIN[2]);
        put(vc, m, ax + px, ay + py, az + pz, VEIN[0], VEIN[1], VEIN[2]);
        put(vc, m, bx + px, by + py, bz + pz, VEIN[0], VEIN[1], VEIN[2]);
        put(vc, m, bx - px, by - py, bz - pz, VEIN[0], VEIN[1], VEIN[2]);
    }

    private static void put(VertexConsumer vc, Matrix4f m, float x, float y, float z, float r,
        float g, float b) {
        // Transforms the position by the pose matrix and writes an opaque colour.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, 1f).m_5752_();
    }

    /**
     * The player inside the mass: their skin draped over the front as clothes, and their head and
     * hat drawn on the front of the body, following the look.
     */
    private static void wearer(PoseStack pose, MultiBufferSource buffer, RenderPlayerEvent.Pre e,
        AbstractClientPlayer me) {
        // Uses the skin texture supplied by the player's renderer.
        VertexConsumer skin = buffer.m_6299_(RenderType.m_110473_(
                e.getRenderer().m_5478_(me)));
        int light = e.getPackedLight();
        PoseStack.Pose w = pose.m_85850_();
        /* The clothes: skin-textured quads, fading toward their ragged edges. */
        for (int i = 0; i < clothes.length; i += 6) {
            // Six floats per corner: rest position, texture u and v, and the baked edge alpha.
            int alpha = (int) (clothes[i + 5] * 255);
            SCRATCH[0] = clothes[i];
            SCRATCH[1] = clothes[i + 1];
            SCRATCH[2] = clothes[i + 2];
            warp(SCRATCH);
            // Each corner is warped like the skin beneath it and written with a fixed 110 grey,
            // the event's light, and a +z normal.
            FastTris.put(skin, w.m_252922_(), w.m_252943_(), SCRATCH[0], SCRATCH[1], SCRATCH[2], 110, 110, 110,
                    alpha, clothes[i + 3], clothes[i + 4], OverlayTexture.f_118083_, light, 0f, 0f, 1f);
        }
        PlayerModel<AbstractClientPlayer> held = e.getRenderer().m_7200_();
        pose.m_85836_();
        // The head anchor, warped so the head rides the body's motion and growth.
        System.arraycopy(HEAD, 0, SCRATCH, 0, 3);
        warp(SCRATCH);
        pose.m_252880_(SCRATCH[0], SCRATCH[1], SCRATCH[2]);
        // Applies the look yaw and pitch, then a slow roll wobble plus the frenzy shiver, then a
        // half turn so the head faces forward.
        pose.m_252781_(Axis.f_252436_.m_252977_(-wLookYaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(wLookPitch));
        pose.m_252781_(Axis.f_252403_.m_252977_(-12 + 7 * Mth.m_14031_(wTime * 0.05f)
                + 3 * Mth.m_14031_(wTime * 0.13f) + wFrenzy * 9 * Mth.m_14031_(wTime * 2.1f)));
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        // At full growth, rel is 1.68 × 0.8 = 1.344. The negated x and y scales flip the model's
        // space to match the pose.
        float rel = HEAD_SCALE * wGrown * 0.8f;
        pose.m_85841_(-rel, -rel, rel);
        pose.m_252880_(0, 0.25f, 0);
        held.m_8009_(true);
        // Draws only these two model parts, in the skin buffer, at the event's light.
        for (ModelPart part : new ModelPart[]{held.f_102808_, held.f_102809_}) {
            part.m_233569_();
            part.m_104301_(pose, skin, light, OverlayTexture.f_118083_);
        }
        pose.m_85849_();
    }

    /** One limb's mesh, reused per hand slot. */
    static final class Arm {
        final float[] pos = new float[(ARM_RINGS + 1) * ARM_SIDES * 3]; // body-local positions
        final float[] normal = new float[pos.length]; // unit ring directions
        final float[] tone = new float[pos.length]; // baked per-sample colours (creases)
        final float[] colour = new float[pos.length]; // per-frame lighting mixes of tone
        final float[] path = new float[(ARM_RINGS + 1) * 3]; // shoulder → wrist
        /**
         * Set to slot × 1.7 by shapeOf(). It offsets the arm's wobble, crawl and ridge placement.
         */
        float phase;

        /** Shapes the arm from a shoulder on the live body surface through a drifting elbow to the wrist. */
        void shape(float[] wrist, float phase, int leg, float work) {
            // The wrist is in body space.
            this.phase = phase;
            float ix = wrist[0], iz = wrist[2];
            // Horizontal distance from the body origin to the wrist, floored at 1e-3 to keep the
            // division finite.
            float d = Mth.m_14116_(ix * ix + iz * iz);
            if (d < 1e-3f) d = 1e-3f;
            float fx = ix / d, fz = iz / d;
            float reach = d + WRIST_BACK;
            // Measured from +z toward +x: 0° is straight ahead and 90° is to the right.
            float azHand = (float) Math.toDegrees(Math.atan2(fx, fz));
            /* Legs use their table row; other hands interpolate it by azimuth. */
            int row = leg >= 0 ? Math.min(leg / 2, AZ_TABLE.length - 1) : -1;
            float[] az = row >= 0
                    ? new float[]{AZ_TABLE[row][1], AZ_TABLE[row][2], AZ_TABLE[row][3]}
                    : lookup(azHand);
            float side = row >= 0 ? (leg % 2 == 0 ? 1 : -1) : Math.signum(azHand);
            // Places the shoulder at the row's height and its side-signed azimuth on the lumpy
            // surface.
            float[] sh = surface(shoulder(az[0], side * az[2]));
            warp(sh); // the limb issues from the live flesh
            float x = wrist[0] - sh[0], z = wrist[2] - sh[2];
            // Elbow height target. For leg 0 it is 0.8 × 4.8 × 0.875 = 3.36.
            float up = 0.8f * (row >= 0 ? LEG_REACH[row] : Math.min(reach, ELBOW_REACH)) * az[1];
            float thigh = Math.max(sh[1], wrist[1]);
            float r = Mth.m_14116_(x * x + z * z);
            // open is 0 with the wrist under the shoulder and 1 at 2.6 blocks out. curl scales
            // thickness between 0.3 and 1 by that distance over 1.6.
            float open = Mth.m_14036_(r / ELBOW_OPEN, 0, 1);
            float curl = Mth.m_14036_(r / 1.6f, 0.3f, 1);
            // Leg thickness is also capped by work² × 0.549, floored at 0.25. A full-size hand
            // (work 1) caps it at 0.549.
            if (leg >= 0) curl = Math.min(curl, Math.max(0.25f, work * work * LEG_THICK));
            // The elbow sits 55% of the way toward the wrist horizontally. Its height rises from
            // the higher of shoulder and wrist toward the target as open grows.
            float[] el = new float[]{sh[0] + x * 0.55f,
                    thigh + (Math.max(up, thigh) - thigh) * open,
                    sh[2] + z * 0.55f};
            // Slow horizontal drift of up to 0.10, desynchronised per arm by phase.
            el[0] += 0.10f * Mth.m_14031_(wTime * 0.07f + phase);
            /* A raised wrist lifts the elbow with it. */
            el[1] += Math.max(0, wrist[1] - WRIST_GROUND) * 0.6f * open;
            el[2] += 0.10f * Mth.m_14089_(wTime * 0.06f + phase);
            // Two Catmull-Rom halves with doubled end points, so the path starts at the shoulder,
            // passes the elbow at t = 0.5 and ends at the wrist.
            for (int i = 0; i <= ARM_RINGS; i++) {
                float t = i / (float) ARM_RINGS;
                for (int k = 0; k < 3; k++) {
                    path[i * 3 + k] = t < 0.5f
                            ? catmull(sh[k], sh[k], el[k], wrist[k], t * 2)
                            : catmull(sh[k], el[k], wrist[k], wrist[k], t * 2 - 1);
                }
            }
            /* Frames: tangent; normal from an off-axis vector; binormal. */
            for (int i = 0; i <= ARM_RINGS; i++) {
                float t = i / (float) ARM_RINGS;
                // Central-difference tangent, one-sided at the first and last ring.
                int a = Math.max(i - 1, 0) * 3, b = Math.min(i + 1, ARM_RINGS) * 3;
                float[] tg = unit(path[b] - path[a], path[b + 1] - path[a + 1],
                        path[b + 2] - path[a + 2]);
                // The normal is the tangent crossed with the fixed vector (0.31, 0.9, 0.17),
                // normalised. The binormal completes the frame.
                float[] n = unit(tg[1] * 0.17f - tg[2] * 0.9f, tg[2] * 0.31f - tg[0] * 0.17f,
                        tg[0] * 0.9f - tg[1] * 0.31f);
                float[] bn = new float[]{tg[1] * n[2] - tg[2] * n[1], tg[2] * n[0] - tg[0] * n[2],
                        tg[0] * n[1] - tg[1] * n[0]};
                /* Narrow pinches at the creases. */
                float seam = 0;
                // Each crease adds a Gaussian pinch 0.03 wide in t, which removes up to 0.048 of
                // radius at the crease.
                for (float s : CREASES) {
                    float u = (t - s) / 0.030f;
                    seam += 0.03f * (float) Math.exp(-u * u);
                }
                // sin²(2πt) is 0 at t = 0, 0.5 and 1 and peaks at 0.25 and 0.75.
                float bulge = Mth.m_14031_(3.1415927f * t * 2) * Mth.m_14031_(3.1415927f * t * 2);
                /* Heavier at the shoulder. */
                float radius = 0.46f * (float) Math.pow(1 - t, 0.7) + 0.17f + 0.20f * bulge - seam * 1.6f;
                if (t > 0.8f) radius *= 1 - (t - 0.8f) * 1.6f; // tapers toward the wrist
                /* A slow swelling that crawls along the limb. */
                radius *= 0.8f * curl * Math.min(1f, wGrown * 1.1f)
                        * (1 + 0.05f * Mth.m_14031_(t * 9 - wTime * 0.3f + phase));
                for (int s = 0; s < ARM_SIDES; s++) {
                    // ARM_SIDES points per ring, 36° apart.
                    float ang = 6.2831855f * s / ARM_SIDES;
                    float cA = Mth.m_14089_(ang), sA = Mth.m_14031_(ang);
                    int k = (i * ARM_SIDES + s) * 3;
                    for (int c = 0; c < 3; c++) {
                        float nv = n[c] * cA + bn[c] * sA;
                        normal[k + c] = nv;
                        pos[k + c] = path[i * 3 + c] + nv * radius;
                    }
                    // Runs after the normal is set, because the lighting reads its y component.
                    tone(t, ang, normal[k + 1], k);
                }
            }
        }

        private void tone(float t, float ang, float ny, int k) {
            // Upward-facing samples are lit: 0.75 × max(0, ny), plus a banded 0 to 0.25 term.
            float sun = Math.max(0, ny) * 0.75f + 0.25f * (0.5f + 0.5f * Mth.m_14031_(ang * 2 + phase
                    + t * 5));
            for (int c = 0; c < 3; c++) tone[k + c] = ARM[c] + (ARM_LIT[c] - ARM[c]) * sun;
            /* Each crease: a dark band with a lit ridge just past it. */
            for (float s : CREASES) {
                // u is the wavering signed distance from the crease. The dark bead peaks at u = 0
                // with width 0.022, and the lit ridge at u = 0.045 with width 0.028.
                float u = t + 0.035f * Mth.m_14031_(ang + phase * 2 + s * 9) - s; // wavering boundary
                float bead = u / 0.022f;
                float crown = (u - 0.045f) / 0.028f;
                float bead_c = (float) Math.exp(-bead * bead);
                float ridge = 0.8f * (float) Math.exp(-crown * crown) * sun;
                for (int c = 0; c < 3; c++) {
                    tone[k + c] += (ARM_DARK[c] - tone[k + c]) * bead_c;
                    tone[k + c] += (ARM_RIDGE[c] - tone[k + c]) * ridge;
                }
            }
        }
    }

    /**
     * Returns the slot's shared Arm, so a second call for the same slot overwrites the first
     * shape.
     */
    static Arm shapeOf(ClientHands.Hand h, float[] local) {
        Arm a = ClientMass.armOf(h.slot);
        a.shape(local, h.slot * 1.7f, h.leg, h.size);
        return a;
    }

    /**
     * Arm meshes by slot. armOf() folds slots with floorMod, so −1 maps to 63 and slots 64 apart
     * share a mesh.
     */
    private static final Arm[] ARMS = new Arm[64];

    /** Baked body mesh and per-frame buffers. */
    static float[] bodyPos, bodyNormal;
    private static float[] bodyTone, bodyColour, bodyLive, veins, clothes;

    static Arm armOf(int slot) {
        int i = Math.floorMod(slot, ARMS.length);
        if (ARMS[i] == null) ARMS[i] = new Arm();
        return ARMS[i];
    }

    /** Per row: {hand azimuth, shoulder height, elbow lift, shoulder azimuth}. */
    private static final float[][] AZ_TABLE = {
            {45, 0.35f, 0.875f, 60},
            {79, 0.55f, 0.943f, 84},
            {108, 0.50f, 0.92f, 112},
            {139, 0.35f, 0.85f, 146}};
    /**
     * Per-row horizontal reach used for leg elbows, in place of the wrist-distance reach used by
     * other hands.
     */
    private static final float[] LEG_REACH = {4.8f, 5.1f, 5.06f, 5.53f};

    /** Interpolates the table row for a hand azimuth; returns the last three columns. */
    private static float[] lookup(float azDeg) {
        // Left and right mirror through the absolute value. At 94°, between rows 1 and 2, t =
        // 15/29 ≈ 0.52, giving a shoulder height of about 0.524.
        float a = Math.abs(azDeg);
        if (a <= AZ_TABLE[0][0]) return new float[]{AZ_TABLE[0][1], AZ_TABLE[0][2], AZ_TABLE[0][3]};
        for (int i = 0; i < 3; i++) {
            if (a <= AZ_TABLE[i + 1][0]) {
                float t = (a - AZ_TABLE[i][0]) / (AZ_TABLE[i + 1][0] - AZ_TABLE[i][0]);
                return new float[]{
                        AZ_TABLE[i][1] + (AZ_TABLE[i + 1][1] - AZ_TABLE[i][1]) * t,
                        AZ_TABLE[i][2] + (AZ_TABLE[i + 1][2] - AZ_TABLE[i][2]) * t,
                        AZ_TABLE[i][3] + (AZ_TABLE[i + 1][3] - AZ_TABLE[i][3]) * t};
            }
        }
        // Above 139°, the last row is returned unchanged.
        return new float[]{AZ_TABLE[3][1], AZ_TABLE[3][2], AZ_TABLE[3][3]};
    }

    /**
     * ELBOW_OPEN is the horizontal wrist distance at which the elbow is fully raised. LEG_THICK
     * scales a leg's squared size into its thickness cap.
     */
    private static final float ELBOW_OPEN = 2.6f, LEG_THICK = 0.5486968f;
    /** How far the shoulder sits behind the wrist's horizontal distance. */
    private static final float WRIST_BACK = 1.4f;
    /** The wrist's rest height above the ground: above it the elbow rises with the wrist. */
    private static final float WRIST_GROUND = 0.44f;
    /**
     * Cap on the reach used for elbow height by non-leg hands.
     */
    private static final float ELBOW_REACH = 5.6f;
    /**
     * 28 segments give 29 rings of 10 samples each.
     */
    static final int ARM_RINGS = 28;
    static final int ARM_SIDES = 10;
    private static final float HEAD_SCALE = 1.68f;

    /**
     * Uniform Catmull-Rom: equal to p1 at t = 0 and p2 at t = 1, with p0 and p3 shaping the
     * tangents.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        return 0.5f * ((2 * p1) + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
    }

    /* Surface lumps: a few mixed sine waves over the unit-sphere direction. */
    private static float lump(float[] p) {
        // Bounded by ±0.29, the sum of the three amplitudes. surface() scales the body by 1 plus
        // this value.
        return (float) (0.14 * Math.sin(3.1 * p[0] + 1.3)
                * Math.cos(2.3 * p[1] + 0.4)
                + 0.10 * Math.sin(4.7 * p[2] + 2.1 * p[1])
                + 0.05 * Math.sin(9 * p[0] + 7 * p[1] - 5 * p[2]));
    }

    /**
     * Positions along the arm, from 0 at the shoulder to 1 at the wrist, of the pinches and dark
     * bands.
     */
    private static final float[] CREASES = {0.17f, 0.36f, 0.50f, 0.63f, 0.86f};
    /**
     * Each row is {side index, first ring, end ring} of one ridge line.
     */
    private static final int[][] ARM_LINES = {{1, 2, 13}, {4, 10, 24}, {7, 3, 12}, {8, 15, 26}};

    /**
     * Smoothstep between LARVA rows; t below −1 yields row 0 and above 1 the last row. At t = 0, e
     * = 0.625 becomes 0.684, giving a breadth of 1.02 + 0.04 × 0.684 ≈ 1.047.
     */
    private static float larva(float t, int k) {
        for (int i = 0; i < LARVA.length - 1; i++) {
            if (t <= LARVA[i + 1][0]) {
                float e = Mth.m_14036_((t - LARVA[i][0]) / (LARVA[i + 1][0] - LARVA[i][0]), 0, 1);
                e = e * e * (3 - 2 * e); // smoothstep
                return LARVA[i][k] + (LARVA[i + 1][k] - LARVA[i][k]) * e;
            }
        }
        return LARVA[LARVA.length - 1][k];
    }

    /** Breadth along the axis, with segmentation rings toward the back. */
    private static float fat(float t) {
        // Ribs appear only for t < 0.30. They fade in from 0 at t = 0.30 to full at t ≤ 0.10, and
        // cut breadth by up to 3.5%.
        float ribs = t < 0.30f
                ? RING_DEPTH * (0.5f + 0.5f * Mth.m_14089_(t * RING_RATE))
                * Mth.m_14036_((0.30f - t) * 5, 0, 1)
                : 0;
        return larva(t, 1) * (1 - ribs);
    }

    /** Maps a unit-sphere direction onto the body, scaled by seal. */
    private static float[] shape(float[] p, float seal) {
        // x and y are scaled by breadth × seal, y is raised by the profile height, and z is
        // stretched by seal alone.
        float w = fat(p[2]) * seal;
        return new float[]{p[0] * BODY_R[0] * w, larva(p[2], 2) + p[1] * BODY_R[1] * w,
                BODY_Z + p[2] * BODY_R[2] * seal};
    }

    static float[] surface(float[] p) { return shape(p, 1 + lump(p)); }

    /**
     * h is the unit-sphere height, and the azimuth is measured from +z toward +x.
     */
    private static float[] shoulder(float h, float azDeg) {
        float az = azDeg * 0.017453292f;
        float rad = Mth.m_14116_(1 - h * h);
        return unit(Mth.m_14031_(az) * rad, h, Mth.m_14089_(az) * rad);
    }

    static float[] unit(float x, float y, float z) {
        float l = Mth.m_14116_(x * x + y * y + z * z);
        return new float[]{x / l, y / l, z / l};
    }

    /**
     * The body's front z at (u, v), found by 24 fixed-point iterations of the inverse surface map.
     */
    private static float frontZ(float u, float v) {
        // Starts from the straight-ahead direction. Each pass solves x and y for the current lump
        // and profile, then puts z back on the unit sphere, and z clamps to 0 where the point
        // falls outside the outline.
        float[] p = new float[]{0, 0, 1};
        for (int iteration = 0; iteration < 24; iteration++) {
            float factor = 1 + lump(p);
            float seal = fat(p[2]) * factor;
            float px = u / (BODY_R[0] * seal);
            float py = (v - larva(p[2], 2)) / (BODY_R[1] * seal);
            p = new float[]{px, py, Mth.m_14116_(Math.max(0, 1 - px * px - py * py))};
        }
        return BODY_Z + p[2] * BODY_R[2] * (1 + lump(p));
    }

    /**
     * Shared temporaries overwritten by every warp() caller in this class.
     */
    private static final float[] SCRATCH = new float[3], SCRATCH2 = new float[3];

    private static int[] bodyFaces; // triangle indices, 3 per face
    static final int BODY_SAMPLES = 10 * 64 + 2;

    /**
     * Rest position of the head, filled by build().
     */
    private static final float[] HEAD = new float[3];

    /** Builds the body mesh, veins and clothes once. */
    static void build() {
        // bodyPos is assigned last, so a non-null value means every other array is ready.
        if (bodyPos != null) return;
        // The golden ratio, which gives the twelve icosahedron corners below.
        float t = (1 + Mth.m_14116_(5)) / 2;
        List<float[]> v = new ArrayList<>();
        float[][] seed = {{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0}, {0, -1, t},
                {0, 1, t}, {0, -1, -t}, {0, 1, -t}, {t, 0, -1}, {t, 0, 1},
                {-t, 0, -1}, {-t, 0, 1}};
        for (float[] p : seed) v.add(unit(p[0], p[1], p[2]));
        int[][] faces = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4},
                {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
        /* Four subdivisions of the icosahedron. */
        for (int level = 0; level < 4; level++) {
            // A fresh cache per level makes each edge's midpoint vertex shared by both adjacent
            // faces.
            Map<Long, Integer> cache = new HashMap<>();
            int[][] next = new int[faces.length * 4][];
            for (int i = 0; i < faces.length; i++) {
                int[] f = faces[i];
                int ab = mid(v, cache, f[0], f[1]);
                int bc = mid(v, cache, f[1], f[2]);
                int ca = mid(v, cache, f[2], f[0]);
                next[i * 4] = new int[]{f[0], ab, ca};
                next[i * 4 + 1] = new int[]{f[1], bc, ab};
                next[i * 4 + 2] = new int[]{f[2], ca, bc};
                next[i * 4 + 3] = new int[]{ab, bc, ca};
            }
            faces = next;
        }
        int n = v.size();
        float[] pos = new float[n * 3];
        float[] normal = new float[n * 3];
        float[] tone = new float[n * 3];
        /* Positions on the lumpy surface, with dark bands across the belly. */
        for (int i = 0; i < n; i++) {
            float[] d = v.get(i);
            float[] p = surface(d);
            float bands = Mth.m_14031_(p[0] * 1.3f + p[1] * 1.9f) + 0.6f * Mth.m_14031_(p[2] * 2.1f - p[1] * 1.2f);
            // tanh turns the band value into a 0 to 1 blend between the two belly tones.
            float k = 0.5f - 0.5f * (float) Math.tanh(bands * 1.4f);
            for (int j = 0; j < 3; j++) {
                pos[i * 3 + j] = p[j];
                tone[i * 3 + j] = BELLY[j] + (BELLY_DARK[j] - BELLY[j]) * k;
            }
        }
        /* Normals from the smooth (lump-free) shape, summed over adjacent faces. */
        for (int[] f : faces) {
            float[] a = shape(v.get(f[0]), 1);
            float[] b = shape(v.get(f[1]), 1);
            float[] c = shape(v.get(f[2]), 1);
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float wx = c[0] - a[0], wy = c[1] - a[1], wz = c[2] - a[2];
            float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
            for (int i : f) {
                normal[i * 3] += nx;
                normal[i * 3 + 1] += ny;
                normal[i * 3 + 2] += nz;
            }
        }
        /* Normalise and point outward. */
        for (int i = 0; i < n; i++) {
            float[] d = v.get(i);
            float[] nn = unit(normal[i * 3], normal[i * 3 + 1], normal[i * 3 + 2]);
            // Flips any normal that points into the sphere direction.
            float out = nn[0] * d[0] + nn[1] * d[1] + nn[2] * d[2] < 0 ? -1 : 1;
            for (int j = 0; j < 3; j++) normal[i * 3 + j] = nn[j] * out;
        }
        int[] flat = new int[faces.length * 3];
        for (int i = 0; i < faces.length; i++) System.arraycopy(faces[i], 0, flat, i * 3, 3);
        bodyTone = tone;
        bodyColour = new float[n * 3];
        bodyLive = new float[n * 3];
        bodyFaces = flat;
        buildVeins();
        buildClothes();
        // The head sits on the centre line at height 1.15, 0.08 in front of the body's surface.
        float front = frontZ(0, 1.15f);
        HEAD[0] = 0;
        HEAD[1] = 1.15f;
        HEAD[2] = front + 0.08f;
        bodyNormal = normal;
        bodyPos = pos;
    }

    /** Vein segments climbing from each shoulder: (a xyz, b xyz, width) per segment. */
    private static void buildVeins() {
        // A fixed seed, so the vein pattern is the same on every build.
        Random rng = new Random(25L);
        List<Float> out = new ArrayList<>();
        float[] azimuths = {45, -45, 79, -79, 108, -108, 139, -139};
        for (float az : azimuths) {
            // lookup() returns height, elbow lift and shoulder azimuth. The veins use the height
            // and the azimuth, signed by side.
            float[] looked = lookup(az);
            float h = looked[0];
            float a0 = Math.copySign(looked[2], az) * 0.017453292f;
            float c = Mth.m_14116_(1 - h * h);
            // Three branches of 11, 9 and 7 points, giving 10, 8 and 6 segments. The middle branch
            // has no sideways offset.
            for (int branch = 0; branch < 3; branch++) {
                float[] d = {Mth.m_14031_(a0) * c, h, Mth.m_14089_(a0) * c};
                float driftX = (rng.nextFloat() - 0.5f) * 0.4f;
                float driftZ = (rng.nextFloat() - 0.5f) * 0.4f;
                float side = (rng.nextFloat() - 0.5f) * 0.6f * (branch - 1);
                float[] last = null;
                for (int i = 0; i < 11 - branch * 2; i++) {
                    float k = side * i * 0.11f;
                    float[] on = unit(d[0] + Mth.m_14089_(a0) * k, d[1], d[2] - Mth.m_14031_(a0) * k);
                    // Scaling the seal by 1.012 lifts each vein point just above the lumpy
                    // surface.
                    float[] p = shape(on, (1 + lump(on)) * 1.012f);
                    if (last != null) {
                        for (float f : last) out.add(f);
                        for (float f : p) out.add(f);
                        // Width narrows by 0.002 per step, from 0.022 on the first segment.
                        out.add(0.024f - 0.002f * i);
                    }
                    last = p;
                    // Each step climbs 0.11 in y with a per-branch drift and small jitter, then is
                    // re-normalised.
                    d = unit(d[0] + driftX * 0.33f + (rng.nextFloat() - 0.5f) * 0.18f, d[1] + 0.11f,
                            d[2] + driftZ * 0.33f + (rng.nextFloat() - 0.5f) * 0.18f);
                }
            }
        }
        veins = new float[out.size()];
        for (int i = 0; i < veins.length; i++) veins[i] = out.get(i);
    }

    /**
     * The skin's body and outer layer laid over the front as quads:
     * (x, y, z, u, v, alpha) per corner, fading out past a ragged edge.
     */
    private static void buildClothes() {
        // Height of the clothing patch centre.
        float cy = 1.55f;
        List<Float> out = new ArrayList<>();
        for (int layer = 0; layer < 2; layer++) {
            // Two layers of 12 × 16 one-texel quads. Layer 1 uses the outer texture rows and sits
            // 0.006 further out.
            for (int j = 0; j < 12; j++) {
                for (int i = 0; i < 16; i++) {
                    // Columns 0 to 3 read texels 44 to 47, columns 4 to 11 read 20 to 27, and
                    // columns 12 to 15 read 36 to 39 (layer 0) or 52 to 55 (layer 1).
                    int u0 = i < 4 ? 44 + i : i < 12 ? 20 + i - 4 : (layer == 1 ? 52 : 36) + i - 12;
                    int v0 = i < 12 ? (layer == 1 ? 36 : 20) : 52;
                    int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                    for (int[] corner : corners) {
                        // The patch spans x from −0.84 to 0.84 and y from cy + 0.84 down to cy −
                        // 0.84.
                        float x = (i + corner[0] - 8) * 0.105f;
                        float y = cy - (j + corner[1] - 6) * 0.14f;
                        float angle = (float) Math.atan2(y - cy, x);
                        float rx = x / 0.72f;
                        float ry = (y - cy) / 0.68f;
                        // Elliptical radius with a wavy edge. Alpha is 1 where r ≤ 0.94 and 0
                        // where r ≥ 1.08.
                        float r = Mth.m_14116_(rx * rx + ry * ry)
                                * (1 + 0.2f * Mth.m_14031_(angle * 5 + 1) + 0.1f * Mth.m_14031_(angle * 11));
                        out.add(x);
                        out.add(y);
                        out.add(frontZ(x, y) + 0.02f + 0.006f * layer);
                        out.add((u0 + corner[0]) / 64f);
                        out.add((v0 + j + corner[1]) / 64f);
                        out.add(Mth.m_14036_((1.08f - r) / 0.14f, 0, 1));
                    }
                }
            }
        }
        clothes = new float[out.size()];
        for (int i = 0; i < clothes.length; i++) clothes[i] = out.get(i);
    }

    /** The shared midpoint vertex of an edge, projected onto the unit sphere. */
    private static int mid(List<float[]> v, Map<Long, Integer> cache, int a, int b) {
        // Packs the sorted index pair into a long, so both directions of an edge share one key.
        long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
        Integer known = cache.get(key);
        if (known != null) return known;
        float[] p = v.get(a);
        float[] q = v.get(b);
        v.add(unit(p[0] + q[0], p[1] + q[1], p[2] + q[2]));
        cache.put(key, v.size() - 1);
        return v.size() - 1;
    }

    /** Prepare the frame's warp state for an entity; returns its growth scale. */
    static float prepare(int entity, double time, float partial) {
        // With no Life, everything resets to a neutral pose at full size.
        Life life = LIVES.get(entity);
        wTime = (float) time;
        if (life == null) {
            wSway = wRoll = wHeave = wLeanZ = wLeanX = wFrenzy = 0;
            wTilt = 0;
            wLookYaw = wLookPitch = 0;
            wCrawl = wTurn = wSag = wWalk = 0;
            wTwitch = 0;
            Arrays.fill(wAct, 0);
            return wGrown = 1;
        }
        wSway = Mth.m_14179_(partial, life.wasSway, life.sway.get());
        wRoll = Mth.m_14179_(partial, life.wasRoll, life.roll.get());
        wHeave = Mth.m_14179_(partial, life.wasHeave, life.heave.get());
        wLeanZ = Mth.m_14179_(partial, life.wasLeanZ, life.leanZ.get());
        wLeanX = Mth.m_14179_(partial, life.wasLeanX, life.leanX.get());
        wFrenzy = Mth.m_14179_(partial, life.wasFrenzy, life.frenzy);
        /* The twitch: a 10-tick sine pulse from its start, toward its direction. */
        float tw = (float) (time - life.born) - life.twAt;
        // sin(π·tw/10) rises from 0, peaks at 1 after 5 ticks, and returns to 0 at 10.
        wTwitch = tw < 0 || tw >= 10 ? 0 : Mth.m_14031_(3.1415927f * tw / 10);
        wTwX = life.twX;
        wTwY = life.twY;
        wTwZ = life.twZ;
        // MassActs fills the four act channels from the act's elapsed time.
        if (life.act != MassActs.NONE) MassActs.pose(life.act, (float) (time - life.actAt), 65, wAct);
        else Arrays.fill(wAct, 0);
        wWalk = Mth.m_14179_(partial, life.wasWalk, life.walk);
        wSag = Mth.m_14179_(partial, life.wasSag, life.sag);
        wTurn = Mth.m_14179_(partial, life.wasTurn, life.turn);
        wCrawl = Mth.m_14179_(partial, life.wasCrawl, life.crawl);
        wLookYaw = Mth.m_14179_(partial, life.wasLookYaw, life.lookYaw);
        wLookPitch = Mth.m_14179_(partial, life.wasLookPitch, life.lookPitch);
        // tilt stays within 0 to 1, so the climbing tilt reaches at most 0.61 radians.
        wTilt = Mth.m_14179_(partial, life.wasTilt, life.tilt) * TILT_MOST;
        wGrown = life.grown(time);
        return wGrown;
    }

    /**
     * Pivots in unscaled body units: the twitch centre height, the hip for rearing, and the floor
     * for squash.
     */
    private static final float MID_Y = 1.25f, HIP_Y = 0.55f, HIP_Z = -2.4f, FLOOR_Y = 0.3f;
    private static final float TILT_MOST = 0.61f;
    /**
     * Yaw easing rate per second, used by shownYaw().
     */
    private static final double TURN_RATE = 7;

    /** Applies the frame's motion to a rest position on the body, in place. */
    static void warp(float[] p) {
        // t maps the rest z to −1 at the back and +1 at the head.
        float t = (p[2] - BODY_Z) / BODY_R[2];
        float incline = Math.abs(t);
        /* Breathing and crawl waves, side wriggle and turn bend. */
        float crawl = 1 + 0.035f * Mth.m_14031_(wTime * 0.06f + t * 1.2f)
                + wWalk * 0.06f * Mth.m_14031_(t * 5 - wCrawl * 2);
        // Side wriggle grows toward the ends. The turn bend uses t·|t|, so head and tail bend
        // opposite ways.
        float x = p[0] * crawl + (0.015f + wWalk * 0.08f) * Mth.m_14031_(t * 2.2f - wCrawl)
                            * (0.4f + 0.6f * incline) - wTurn * t * incline * 0.35f;
        // Height scales about 1.7 and drops by sag. The walking hump lifts only points higher than
        // 0.6.
        float y = 1.7f + (p[1] - 1.7f) * crawl - wSag - wWalk * 0.06f * t
                            + wWalk * 0.13f * Math.max(0, Mth.m_14031_(t * 3.2f - wCrawl * 2))
                                    * Mth.m_14036_(p[1] - 0.6f, 0, 1);
        float z = p[2];
        /* The twitch pushes out the surface facing its direction. */
        if (wTwitch > 1e-3f) {
            // Points whose direction from the centre is within about 41° of the twitch (cos >
            // 0.75) move outward. Their displacement reaches 0.22 × wTwitch when exactly aligned.
            float dx = p[0], dy = p[1] - MID_Y, dz = p[2] - BODY_Z;
            float r = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            if (r > 1e-3f) {
                float g = (dx * wTwX + dy * wTwY + dz * wTwZ)
                        / (r * Mth.m_14116_(wTwX * wTwX + wTwY * wTwY + wTwZ * wTwZ));
                if (g > 0.75f) {
                    float bow = wTwitch * 0.22f * ((g - 0.75f) / 0.25f) / r;
                    x += dx * bow;
                    y += dy * bow;
                    z += dz * bow;
                }
            }
        }
        /* Frenzy: a fast shiver. */
        if (wFrenzy > 1e-2f) {
            x += wFrenzy * 0.07f * Mth.m_14031_(wTime * 2.7f + t * 4);
            y += wFrenzy * 0.05f * Mth.m_14031_(wTime * 3.3f + t * 3);
        }
        /* Squash toward the floor, widening and lengthening. */
        float squash = wAct[MassActs.SQUASH] + wHeave * 0.6f;
        // At squash 0.5, height above the floor halves, x widens by 1.275 and z lengthens by
        // 1.125.
        y = FLOOR_Y + (y - FLOOR_Y) * (1 - squash);
        x *= 1 + squash * 0.55f;
        z = BODY_Z + (z - BODY_Z) * (1 + squash * 0.25f);
        /* emerge/dissolve: scale about the growth point */
        p[0] = BACK[0] + (x - BACK[0]) * wGrown;
        p[1] = BACK[1] + (y - BACK[1]) * wGrown;
        p[2] = BACK[2] + (z - BACK[2]) * wGrown;
        /* Rear up about the hip. */
        float rear = wAct[MassActs.REAR] + wLeanZ * 0.12f;
        if (Math.abs(rear) > 1e-4f) {
            float sn = Mth.m_14031_(rear), cs = Mth.m_14089_(rear);
            float ly = p[1] - HIP_Y, lz = p[2] - HIP_Z;
            p[1] = HIP_Y + ly * cs + lz * sn;
            p[2] = HIP_Z + lz * cs - ly * sn;
        }
        // Roll shears height in proportion to x, raising one side and lowering the other.
        p[1] -= (wRoll + wLeanX * 0.06f) * p[0];
        p[0] += wSway;
        p[2] += wAct[MassActs.LUNGE] - wLeanZ * 0.25f; // act push forward; acceleration leans back
        p[1] -= wAct[MassActs.DROP] + wHeave;
        // The climbing tilt pitches the body about height 1.7 at the body centre.
        if (wTilt > 1e-3f) { // climbing tilt
            float sn = Mth.m_14031_(wTilt), cs = Mth.m_14089_(wTilt);
            float ly = p[1] - 1.7f, lz = p[2] - BODY_Z;
            p[1] = 1.7f + ly * cs + lz * sn;
            p[2] = BODY_Z + lz * cs - ly * sn;
        }
        // SIZE is applied last, so every pivot above is in unscaled body units.
        p[0] *= ClientMass.SIZE;
        p[1] *= ClientMass.SIZE;
        p[2] *= ClientMass.SIZE;
    }

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private ClientMass() {
    }
}
