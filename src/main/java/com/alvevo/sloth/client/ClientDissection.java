/*
 * Holds a map of held-body state sent by the server, keyed by victim entity id, and reads it in
 * three per-frame paths. accept and forget keep the map up to date. pose adjusts a humanoid
 * model's part angles and stretch for a held or bent body. onCamera moves the local bearer's
 * camera, and onRenderLevel draws billboard diamond markers. All paths share the static HELD and
 * TURNED plain HashMaps with no locking, and pose must run after the model's normal angles are
 * set, because it scales some existing rotations and adds to others.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.client.slice.SlicedBodies;
import com.alvevo.sloth.DissectionPose;
import com.alvevo.sloth.Limbs;
import com.alvevo.sloth.Ragdoll;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.mixin.CameraInvoker;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of dissection, driven by the state the server sends:
 *
 *  - CAMERA. In first person, while the local player bears a held body, the camera is
 *    moved to the pose given by {@link DissectionPose#camera}.
 *  - POSE. A held body's model is posed: arms spread, legs kicking, head turned, turned
 *    parts rotated and the gripped limb shaking and stretching with strain.
 *  - MARKERS. Diamonds drawn at each part of the held body that is not yet lost.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientDissection {
    private ClientDissection() {}

    /** Half-diagonal of the marker diamonds, in world units. */
    public static float MARKER = 0.085F;

    /** presentation state per held body: who bears it, selection, grip, strain, snap, since */
    private record State(int bearer, int selected, int gripped, float strain, int snapHeld, long since) {}

    /** victim entity id -> held presentation (removed when released) */
    private static final Map<Integer, State> HELD = new HashMap<>();

    /* --- marker colours --- */
    private static final float[] DARK = {0.23137255F, 0.13725491F, 0.3137255F};  // #3B2350
    /**
     * RGB components in the 0..1 range, read as color[0..2] by diamond; LINING fills markers that
     * are neither aimed at nor gripped, and SEAM fills the aimed or gripped one.
     */
    private static final float[] LINING = {0.90588236F, 0.6509804F, 0.72156864F}; // #E7A6B8
    private static final float[] SEAM = {0.6901961F, 0.14117648F, 0.18039216F};   // #B0242E

    /** ticks for the markers to ease in */
    private static final int IN = 8;

    // state from the server

    public static void accept(SlothNetwork.DissectionMsg msg) {
        // An inactive message drops the entry, so a later active message for the same victim
        // starts a fresh ease-in from a new since value.
        if (!msg.active()) {
            HELD.remove(msg.victim());
            return;
        }
        // since is carried over from the previous state so that repeated updates do not restart
        // the ease-in: a first message at time 1000 sets since to 1000, and an update at 1010
        // keeps 1000, so the 8-tick marker ease is already complete; with no level loaded, since
        // is 0.
        State prev = HELD.get(msg.victim());
        long since = prev != null ? prev.since()
                : Minecraft.m_91087_().f_91073_ == null ? 0
                : Minecraft.m_91087_().f_91073_.m_46467_();
        // Every message replaces the whole record, so each message must carry the full state, not
        // a delta.
        HELD.put(msg.victim(), new State(msg.bearer(), msg.selected(),
                msg.gripped(), msg.strain(), msg.snapHeld(), since));
    }

    /**
     * Clears TURNED as well, because accept only removes HELD entries and leaves the eased turn
     * angles in place.
     */
    public static void forget() {
        HELD.clear();
        TURNED.clear();
    }

    // pose of a held or bent body

    /**
     * Poses the model of a held body, and bends the parts of a body that has bent parts.
     */
    public static void pose(LivingEntity body, HumanoidModel<?> model, float partialTick) {
        // Runs before the early return so that a stretch written by an earlier call does not stay
        // on this model for a body that is neither held nor bent.
        unstretch(model);
        State held = HELD.get(body.m_19879_());
        int id = body.m_19879_();
        // Bent parts are applied even when the body has no held entry, so a released body keeps
        // its bends.
        boolean bent = ClientLimbs.anyBent(id);
        if (held == null && !bent) return;
        if (held != null) {
            // Adding the partial tick to f_19797_ keeps the sine motions below advancing smoothly
            // between ticks.
            float g = body.f_19797_ + partialTick;
            // ease into the pose over a second
            var level = Minecraft.m_91087_().f_91073_;
            long now = level == null ? held.since() : level.m_46467_();
            // b is the elapsed ticks over 20, clamped to 0..1, then eased out as 1-(1-b)^2; after
            // 10 ticks, 0.5 becomes 0.75.
            float b = Mth.m_14036_((now - held.since() + partialTick) / 20F, 0F, 1F);
            b = 1F - (1F - b) * (1F - b);
            // every lost part weakens the struggle
            int lost = 0;
            for (Ragdoll.Part p : DissectionPose.MARKED) if (ClientLimbs.hasLost(id, p)) lost++;
            // Example: with 2 lost parts stance is 0.6, and with strain 0.5 wind is
            // 0.6*(0.35+0.325)=0.405; at five lost parts stance and wind reach 0 and only the slow
            // sway remains.
            float stance = 1F - lost / 5F;
            float wind = stance * (0.35F + held.strain() * 0.65F);
            // both arms spread out to the sides
            model.f_102811_.f_104203_ = model.f_102811_.f_104203_ * (1F - b);
            model.f_102811_.f_104204_ = 0F;
            model.f_102811_.f_104205_ = 1.5707964F * b;
            model.f_102812_.f_104203_ = model.f_102812_.f_104203_ * (1F - b);
            model.f_102812_.f_104204_ = 0F;
            model.f_102812_.f_104205_ = -1.5707964F * b;
            // the legs sway and kick with the struggle
            model.f_102813_.f_104203_ = Mth.m_14031_(g * 0.07F) * 0.06F + Mth.m_14031_(g * 0.61F) * 0.32F * wind;
            model.f_102814_.f_104203_ = Mth.m_14031_(g * 0.07F + 1.3F) * 0.06F + Mth.m_14031_(g * 0.53F + 1.9F) * 0.32F * wind;
            model.f_102813_.f_104205_ = 0.04F + Mth.m_14031_(g * 0.37F) * 0.08F * wind;
            model.f_102814_.f_104205_ = -0.04F - Mth.m_14031_(g * 0.41F + 0.5F) * 0.08F * wind;
            // The chained assignment zeroes f_104204_ on both legs.
            model.f_102814_.f_104204_ = model.f_102813_.f_104204_ = 0F;
            // the head drops and turns toward the selected arm
            float look = held.selected() == Ragdoll.Part.LEFT_ARM.ordinal() ? 0.6F
                    : held.selected() == Ragdoll.Part.RIGHT_ARM.ordinal() ? -0.6F : 0F;
            // The head drops less as wind grows, and look (±0.6 toward a selected arm, else 0) is
            // scaled by wind and has a small jitter added.
            model.f_102808_.f_104203_ = 0.35F - wind * 0.2F;
            model.f_102808_.f_104204_ = look * wind + Mth.m_14031_(g * 0.9F) * 0.1F * wind;
            model.f_102808_.f_104205_ = 0F;
            // turned parts: eased turn angles in degrees, handed to SlicedBodies when
            // any part is noticeably turned
            float[] segs = new float[6];
            // Indexed by the ordinal of every part, so parts outside MARKED keep 0 and add no turn
            // below.
            float[] applied = new float[Ragdoll.Part.values().length];
            boolean wrung = false;
            for (Ragdoll.Part p : DissectionPose.MARKED) {
                // eased moves 20% of the way toward the target on each call, so each frame, not
                // each tick, advances it.
                float turn = eased(id, p, ClientLimbs.turnOf(id, p));
                applied[p.ordinal()] = turn;
                // A turn counts once it passes half a degree either way.
                wrung |= Math.abs(turn) > 0.5F;
                // the head's segment takes the turn as is, the other parts twice over
                segs[wringPart(p)] = p == Ragdoll.Part.HEAD ? turn : turn * 2F;
            }
            // Slots in segs for parts not in MARKED stay 0.
            if (wrung) SlicedBodies.wring(body, segs, 4);
            // when SlicedBodies is not wringing the body, turn the model parts directly
            if (!SlicedBodies.wringing(body))
                for (Ragdoll.Part p : DissectionPose.MARKED) {
                    ModelPart bone = piece(model, p);
                    // Degrees are converted to radians (0.017453292 is pi/180) and added to
                    // f_104204_.
                    if (bone != null) bone.f_104204_ += applied[p.ordinal()] * 0.017453292F;
                }
            // A negative selected means no selection; snapHeld lifts that part's f_104203_ by up
            // to 0.45 rad, reached at 12 or more, so 6 gives 0.225.
            if (held.selected() >= 0 && held.snapHeld() > 0) {
                ModelPart bone = piece(model, Ragdoll.Part.values()[held.selected()]);
                if (bone != null) bone.f_104203_ += Mth.m_14036_(held.snapHeld() / 12F, 0F, 1F) * 0.45F;
            }
            // the gripped limb shakes and stretches with the strain
            if (held.gripped() >= 0) {
                // gripped is an ordinal of Ragdoll.Part, checked non-negative above before
                // indexing values().
                Ragdoll.Part grip = Ragdoll.Part.values()[held.gripped()];
                ModelPart bone = piece(model, grip);
                if (bone != null) {
                    // At full strain the shake is 0.09 rad and the stretch 1.3; a strain of 0.5
                    // gives 0.045 and 1.15.
                    float writhe = held.strain() * 0.09F;
                    bone.f_104203_ += Mth.m_14031_(g * 2.7F) * writhe;
                    bone.f_104205_ += Mth.m_14031_(g * 3.3F + 0.7F) * writhe;
                    bone.f_233554_ = 1F + held.strain() * 0.3F;
                    if (grip == Ragdoll.Part.HEAD)
                        bone.f_104201_ -= held.strain() * 2.5F; // the head is pulled up
                }
            }
        }
        // A bent part gets a fixed quarter turn added after all the held posing: the head on
        // f_104205_, the others on f_104203_; this loop covers every part, not only MARKED.
        if (bent)
            for (Ragdoll.Part p : Ragdoll.Part.values())
                if (ClientLimbs.isBent(id, p)) {
                    ModelPart bone = piece(model, p);
                    if (bone != null) {
                        if (p == Ragdoll.Part.HEAD) bone.f_104205_ += 1.5707964F;
                        else bone.f_104203_ += 1.5707964F;
                    }
                }
        // overlay layers follow their parts
        model.f_102809_.m_104315_(model.f_102808_);
        if (model instanceof PlayerModel<?> player) {
            player.f_103378_.m_104315_(player.f_102810_);
            player.f_103374_.m_104315_(player.f_102812_);
            player.f_103375_.m_104315_(player.f_102811_);
            player.f_103376_.m_104315_(player.f_102814_);
            player.f_103377_.m_104315_(player.f_102813_);
            player.f_103374_.f_233554_ = player.f_102812_.f_233554_;
            player.f_103375_.f_233554_ = player.f_102811_.f_233554_;
            player.f_103376_.f_233554_ = player.f_102814_.f_233554_;
            player.f_103377_.f_233554_ = player.f_102813_.f_233554_;
        }
        model.f_102809_.f_233554_ = model.f_102808_.f_233554_;
    }

    /** resets the stretch of the limbs and their overlay layers */
    private static void unstretch(HumanoidModel<?> model) {
        // Every stretch, including the overlay layers, is set back to 1 so that pose only has to
        // raise the gripped limb's stretch.
        ModelPart head = model.f_102808_, hat = model.f_102809_;
        ModelPart rightArm = model.f_102811_, leftArm = model.f_102812_;
        ModelPart rightLeg = model.f_102813_, leftLeg = model.f_102814_;
        rightLeg.f_233554_ = 1F;
        leftLeg.f_233554_ = 1F;
        rightArm.f_233554_ = 1F;
        leftArm.f_233554_ = 1F;
        hat.f_233554_ = 1F;
        head.f_233554_ = 1F;
        model.f_102810_.f_233554_ = 1F;
        // Only a PlayerModel has the sleeve and pants layers that pose later copies stretch into.
        if (model instanceof PlayerModel<?> player) {
            ModelPart leftPants = player.f_103376_;
            ModelPart rightPants = player.f_103377_;
            ModelPart leftSleeve = player.f_103374_;
            ModelPart rightSleeve = player.f_103375_;
            leftPants.f_233554_ = 1F;
            rightPants.f_233554_ = 1F;
            leftSleeve.f_233554_ = 1F;
            rightSleeve.f_233554_ = 1F;
        }
    }

    /** smoothed turn angles (degrees) per body and part, eased over frames */
    private static final Map<Long, Float> TURNED = new HashMap<>();
    private static final float RAG = 2F;

    private static float eased(int body, Ragdoll.Part p, int target) {
        // The key packs the body id above the part ordinal, so ordinals must stay below 256; body
        // 5, ordinal 2 gives 1282.
        long key = ((long) body << 8) | p.ordinal();
        // A missing entry starts at the target, so a newly seen part does not sweep in from 0;
        // from 0 toward 30 it would go 6, then 10.8, then 14.64.
        float cur = TURNED.getOrDefault(key, (float) target);
        cur += (target - cur) * 0.2F;
        TURNED.put(key, cur);
        return cur;
    }

    /** index of a part in the segment array passed to {@link SlicedBodies#wring} */
    private static int wringPart(Ragdoll.Part p) {
        // An exhaustive switch over the enum with no default, so adding a Ragdoll.Part constant
        // fails to compile until a slot is chosen here.
        return switch (p) {
            case HEAD -> 0; case TORSO -> 1; case LEFT_ARM -> 2;
            case RIGHT_ARM -> 3; case LEFT_LEG -> 4; case RIGHT_LEG -> 5;
        };
    }

    /**
     * Also exhaustive; pose tolerates a null result, but this switch never returns one.
     */
    private static ModelPart piece(HumanoidModel<?> model, Ragdoll.Part part) {
        return switch (part) {
            case HEAD -> model.f_102808_;
            case TORSO -> model.f_102810_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }

    // camera

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Both the player and the level must be loaded, because the victim lookup and eye position
        // need them.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Only acts when the camera follows the local player and the m_92176_().m_90612_() check
        // passes.
        if (event.getCamera().m_90592_() != mc.f_91074_
                || !mc.f_91066_.m_92176_().m_90612_()) return;
        float pt = (float) event.getPartialTick();
        // The first entry borne by the local player wins; HashMap order is unspecified, so with
        // several held bodies the choice between them is arbitrary.
        for (var entry : HELD.entrySet()) { // (this viewer's body)
            if (entry.getValue().bearer() != mc.f_91074_.m_19879_()) continue;
            // The victim may not be present in the client level; such an entry is skipped, not
            // removed.
            Entity victim = mc.f_91073_.m_6815_(entry.getKey());
            if (victim == null) continue;
            Vec3 cam = DissectionPose.camera(mc.f_91074_.m_20299_(pt), victim.m_20318_(pt),
                    Limbs.standingHeight(victim));
            ((CameraInvoker) event.getCamera()).sloth$setPosition(cam);
            return;
        }
    }

    // the markers

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame at the AFTER_PARTICLES stage, and returns before any state change
        // when nothing is held.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || HELD.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        float pt = event.getPartialTick();
        long now = mc.f_91073_.m_46467_();
        PoseStack pose = event.getPoseStack();
        Vec3 camPos = event.getCamera().m_90583_();
        Vector3f right = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();

        // The pushed pose is shifted by the negative camera position so that world-space points
        // from DissectionPose.point become camera-relative; the pop at the end balances it.
        pose.m_85836_();
        pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        // The matrix is taken once and shared by every diamond in both passes.
        Matrix4f mat = pose.m_85850_().m_252922_();
        for (var entry : HELD.entrySet()) { // (this viewer's bodies)
            State held = entry.getValue();
            if (held.bearer() != mc.f_91074_.m_19879_()) continue;
            Entity victimEntity = mc.f_91073_.m_6815_(entry.getKey());
            if (victimEntity == null) continue;
            Vec3 feetPos = victimEntity.m_20318_(pt);
            Vec3 eye = mc.f_91074_.m_20299_(pt);
            double h = Limbs.standingHeight(victimEntity);
            int id = victimEntity.m_19879_();
            // the part the viewer is aiming at
            Ragdoll.Part picked = DissectionPose.picked(
                    DissectionPose.camera(eye, feetPos, h), mc.f_91074_.m_20252_(pt), feetPos, h, eye,
                    p -> ClientLimbs.hasLost(id, p));
            // Markers ease in over IN ticks with a cubic ease-out: after 4 ticks, 0.5 becomes
            // 1-0.125=0.875.
            float ease = Mth.m_14036_((now - held.since() + pt) / IN, 0F, 1F);
            ease = 1F - (1F - ease) * (1F - ease) * (1F - ease);

            // Pass 0 draws a dark backing with normal blending; pass 1 draws a smaller coloured
            // core on top with additive blending.
            for (int pass = 0; pass < 2; pass++) {
                BufferBuilder buf = Tesselator.m_85913_().m_85915_();
                // Quads are used because diamond writes exactly four vertices per marker.
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                for (Ragdoll.Part part : DissectionPose.MARKED) {
                    if (ClientLimbs.hasLost(id, part)) continue; // lost parts get no marker
                    Vec3 p = DissectionPose.point(feetPos, h, eye, part);
                    boolean focus = part == picked;
                    boolean gripped = held.gripped() == part.ordinal();
                    // The aimed marker pulses by ±25% at a fixed rate tied to the time value.
                    float pulse = focus ? 1F + 0.25F * Mth.m_14031_((now + pt) * 0.5F) : 1F;
                    // the gripped marker grows with strain; the aimed one is the largest
                    float size = MARKER * ease * pulse
                            * (gripped ? 1F + held.strain() : 1F)
                            * (focus ? 1.35F : 1F);
                    // The snap glow is only shown on the aimed marker.
                    float snap = focus ? Mth.m_14036_(held.snapHeld() / 12F, 0F, 1F) : 0F;
                    if (pass == 0) {
                        diamond(buf, mat, p, right, up, size, DARK, 0.85F * ease);
                    } else {
                        float[] core = focus || gripped ? SEAM : LINING;
                        // The core is 0.55 of the backing's size, growing to 0.85 at full snap.
                        float glow = 0.55F + 0.30F * snap;
                        diamond(buf, mat, p, right, up, size * glow, core,
                                (focus ? 0.95F : 0.6F) * ease);
                    }
                }
                // Blend, depth and cull state are set in each pass before upload, because the
                // blend function differs between the passes.
                RenderSystem.enableBlend();
                if (pass == 0) RenderSystem.defaultBlendFunc();
                else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                RenderSystem.disableDepthTest(); // markers show through blocks
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172811_);
                BufferUploader.m_231202_(buf.m_231175_());
            }
        }
        // State is restored once after every body is drawn, even when no entry matched and nothing
        // was uploaded.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Emits the corners centre+up, +right, -up, -right, scaled by s (the half-diagonal); because r
     * and u are camera axes, the quad always faces the viewer, and with culling off its winding
     * does not matter.
     */
    private static void diamond(BufferBuilder buf, Matrix4f mat, Vec3 c,
                                Vector3f r, Vector3f u, float s, float[] color, float alpha) {
        float x = (float) c.f_82479_, y = (float) c.f_82480_, z = (float) c.f_82481_;
        buf.m_252986_(mat, x + u.x() * s, y + u.y() * s, z + u.z() * s).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        buf.m_252986_(mat, x + r.x() * s, y + r.y() * s, z + r.z() * s).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        buf.m_252986_(mat, x - u.x() * s, y - u.y() * s, z - u.z() * s).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        buf.m_252986_(mat, x - r.x() * s, y - r.y() * s, z - r.z() * s).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
    }
}
