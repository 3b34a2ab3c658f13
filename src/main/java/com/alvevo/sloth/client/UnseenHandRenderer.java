/*
 * Draws every hand in the owner's ClientHands set. For each hand it lays a tapered tube from the
 * body, or from a given origin, out to the hand, then draws the GeckoLib hand model turned by aim,
 * any held item and, for large hands, a ground shadow. The main draw method walks the hands one at
 * a time. Just before defaultRender it sets drawnSlot, drawnHand and the entity's drawnState, so
 * getInstanceId and the renderRecursively hook see the right hand. Hands in state 28 go through
 * severed instead. The faint flag and the static vertexAlpha are set once per draw and read by the
 * render type, colour and vertex helpers, so they must be set before any drawing.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.client.FastTris;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.HandAim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * One entity draws all of its owner's hands, so per-hand state lives in ClientHands.Hand and is
 * updated here every frame.
 */
public class UnseenHandRenderer extends GeoEntityRenderer<UnseenHandEntity> {

    /**
     * Texture for the arm tube and cut faces, used through armType.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("reauthsloth", "textures/entity/unseen_hand.png");

    // Tube radius at the hand end and at the body end, before thickness() scales it.
    private static final float THICK_AT_HAND = 0.11f;
    private static final float THICK_AT_BACK = 0.035f;
    // Hands this small are not drawn.
    private static final float GONE = 0.02f;

    // The hand being drawn this pass, read back by getInstanceId and the bone hook.
    private int drawnSlot;
    private ClientHands.Hand drawnHand;

    /**
     * Rate of the exponential pose blend in blend, per second; larger values settle faster.
     */
    private static final double POSE_BLEND_RATE = 14.0;

    // Hands larger than this get a blob shadow on the ground below them.
    private static final float SHADOW_FROM = 1.7f;

    public UnseenHandRenderer(EntityRendererProvider.Context context) {
        super(context, new UnseenHandGeoModel());
        // no vanilla shadow; large hands cast their own
        f_114477_ = 0.0f;
    }

    @Override
    public long getInstanceId(UnseenHandEntity canvas) {
        // one animation instance per hand slot, not one per entity
        return canvas.m_19879_() * 64L + drawnSlot;
    }

    @Override
    public boolean m_5523_(UnseenHandEntity canvas, Frustum frustum, double x, double y, double z) {
        Player viewer = Minecraft.m_91087_().f_91074_;
        // With no local player there is no one to draw for.
        if (viewer == null) return false;
        boolean mine = viewer.m_20148_().equals(canvas.ownerId());
        // For the local player's own hands, ownerHands is not needed, so a missing set does not hide
        // them here.
        ClientHands.Set ownerHands = canvas.ownerId() == null ? null : ClientHands.of(canvas.ownerId());
        // someone else's hands are only drawn while their hand set is current
        if (!mine && (ownerHands == null || !ownerHands.fresh())) return false;
        // the hands reach far outside the entity's own box
        return frustum.m_113029_(canvas.m_20191_().m_82400_(20.0));
    }

    @Override
    public void m_7392_(UnseenHandEntity canvas, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        UUID ownerId = canvas.ownerId();
        Player bearer = canvas.owner();
        if (ownerId == null || bearer == null) return;
        ClientHands.Set set = ClientHands.of(ownerId);
        if (set == null) return;
        // Both positions are interpolated by partialTick. The pose is already at root, so later
        // translations use at minus root.
        Vec3 root = canvas.m_20318_(partialTick);
        Vec3 body = bearer.m_20318_(partialTick);
        // Blends between the bearer's two stored body yaws by partialTick. The result feeds the
        // shoulder and outward directions.
        float bodyYaw = Mth.m_14189_(partialTick, bearer.f_20884_, bearer.f_20883_);
        animatable = canvas;
        // only other players' hands are drawn faint
        faint = set.faint && !bearer.m_20148_().equals(Minecraft.m_91087_().f_91074_ == null ? null
                : Minecraft.m_91087_().f_91074_.m_20148_());
        // Static, so every vertex written by vertex and coloured for this entity carries this
        // alpha.
        vertexAlpha = faint ? FAINT_ALPHA : 1.0f;
        for (ClientHands.Hand hand : set.hands()) {
            // Hands at or under GONE are skipped before their position is stored, so drawnAt keeps
            // its last value for them.
            if (hand.size <= GONE) continue;
            Vec3 at = hand.at(bearer, partialTick);
            // Stored so other code can read where the hand was last drawn.
            hand.drawnAt = at;
            if (hand.state == 28) {
                severed(canvas, hand, bearer, at, root, body, pose, buffers, partialTick, light);
                continue;
            }
            Vec3 origin = hand.hasOrigin ? hand.origin(bearer, partialTick)
                    : UnseenHandEntity.shoulderOf(bearer, hand.slot, body, bodyYaw);
            // Points from the hand back to its origin. It is the arm's direction, and aim uses it
            // when no finger and palm vectors are set.
            Vec3 back = origin.m_82546_(at);
            // An origin on top of the hand gives no direction to aim or curve along, so the hand
            // is not drawn at all. This happens before any push, so the pose stack stays balanced.
            if (back.m_82556_() < 1.0e-6) continue;
            pose.m_85836_();
            // First push: everything after this is relative to the hand, including the arm curve
            // points.
            pose.m_85837_(at.f_82479_ - root.f_82479_, at.f_82480_ - root.f_82480_, at.f_82481_ - root.f_82481_);
            boolean massLeg = hand.leg >= 0;
            Vec3 armIn = back;
            if (ClientMass.drawsArms(bearer) && massLeg) {
                // the mass draws this arm itself
                hand.armPoints = 0;
            } else {
                Vec3 outward = UnseenHandEntity.outwardOf(bearer, hand.slot, body, bodyYaw);
                Vec3[] coiled = hand.coil >= 0 ? ClientCoils.curve(hand, at, back, outward, bearer, partialTick)
                        : null;
                Vec3[] curve = coiled != null ? coiled
                        : ArmCurve.points(back, outward, hand.slot, bearer, partialTick, liveliness(hand));
                long frame = Util.m_137550_();
                if (coiled == null) {
                    // The elapsed time in seconds passes 0 on the first frame, when bendAt is
                    // still 0. Coiled curves skip the lag but still update bendAt below, so the
                    // next lag step does not count the coiled time.
                    hand.bend = ArmCurve.lag(hand.bend, curve, at,
                            hand.bendAt == 0L ? 0.0 : (frame - hand.bendAt) / 1000.0);
                }
                hand.bendAt = frame;
                armIn = intoWrist(back, curve);
                arm(pose, buffers.m_6299_(armType()), curve, light, hand.size);
                // keep the drawn curve, flattened, for whoever reads the arm back
                if (hand.armInk == null || hand.armInk.length < curve.length * 3) {
                    hand.armInk = new float[curve.length * 3];
                }
                for (int i = 0; i < curve.length; i++) {
                    hand.armInk[i * 3] = (float) curve[i].f_82479_;
                    hand.armInk[i * 3 + 1] = (float) curve[i].f_82480_;
                    hand.armInk[i * 3 + 2] = (float) curve[i].f_82481_;
                }
                hand.armPoints = curve.length;
            }
            boolean massHand = ClientMass.on(bearer.m_19879_()) && massLeg;
            // The hand model goes through MassHandInk, which wraps the chosen buffer. It gets the
            // hand-frame matrix, the bearer's tick count plus partialTick, and the hand, and it
            // must be ended after defaultRender.
            VertexConsumer ink = MassHandInk.ONE.begin(buffers.m_6299_(massHand ? RenderType.m_269166_() : armType()),
                    massHand, pose.m_85850_().m_252922_(), at, bearer.f_19797_ + partialTick, hand);
            // Second push: aim and the scale apply only to the model and the tool, not to the
            // shadow below.
            pose.m_85836_();
            aim(pose, hand, armIn);
            // A negative X scale draws the mirrored hand as the mirror image of the same model.
            pose.m_85841_(hand.mirrored ? -hand.size : hand.size, hand.size, hand.size);
            // Difference between two of the bearer's recorded heights. aim reads it as hand.climb
            // to tip state 25 hands.
            hand.climb = (float) (bearer.m_20186_() - bearer.f_19791_);
            // Must be set before defaultRender, because getInstanceId reads it to pick the
            // animation instance.
            drawnSlot = hand.slot;
            canvas.drawnState = hand.state;
            // on a state change, blend the bones over from the last pose shown
            if (hand.state != hand.blendState) {
                // blendState starts at -1, so the first state shown has nothing to blend from.
                // Later changes snapshot shownBones as the starting pose.
                if (hand.blendState != -1) {
                    hand.blendFrom = new HashMap<>(hand.shownBones);
                    hand.blendAt = Util.m_137550_();
                }
                hand.blendState = hand.state;
            }
            // Setting drawnHand only around defaultRender limits bone blending to this hand's
            // model pass.
            drawnHand = hand;
            defaultRender(pose, canvas, buffers, null, ink, 0f, partialTick, light);
            drawnHand = null;
            MassHandInk.ONE.end();
            // Drawn inside the aimed and scaled frame, so the item follows the hand's turn and
            // size.
            tool(pose, hand, buffers, light);
            pose.m_85849_();
            if (hand.size > SHADOW_FROM && hand.state != 25 && !faint) {
                // Drawn after the second pop, in the hand-translated but unturned frame, so the
                // shadow lies flat. Faint hands and state 25 hands never cast it.
                shadow(pose, buffers, bearer, at, hand.size);
            }
            pose.m_85849_();
        }
    }

    private static final ResourceLocation SHADOW =
            new ResourceLocation("textures/misc/shadow.png");

    // Stands the held item up from the palm.
    static final float POST_ROLL = 90f;

    /**
     * Extra scale of the held item on top of the hand's own scale.
     */
    private static final float TOOL_SCALE = 1.15f;
    // Offset of the held item from the palm.
    private static final float TOOL_SIDE = 0.125f;
    private static final float TOOL_UP = 0.25f;
    private static final float TOOL_FORWARD = 0.03125f;
    // Lean of the held item.
    private static final float TOOL_ROLL = -45f;

    /**
     * True when the hand set is faint and its bearer is not the local player. It switches render
     * type, colour and alpha for the whole draw.
     */
    private boolean faint;
    private static final float FAINT_ALPHA = 0.22f;

    // Ticks the stump takes to draw back into the body after a cut.
    private static final float RETRACT = 8f;

    // A blob shadow on the first block below the hand, if one is in reach.
    private static void shadow(PoseStack pose, MultiBufferSource buffers,
                               Player bearer, Vec3 at, float size) {
        // Casts a ray 24 blocks straight down against block collision shapes, ignoring fluids. A
        // hand higher than that above ground gets no shadow.
        ClipContext probe = new ClipContext(at, at.m_82520_(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bearer);
        BlockHitResult hit = bearer.m_9236_().m_45547_(probe);
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        // Ground height relative to the hand, raised by 0.03 so the quad sits just above the
        // surface.
        float y = (float) (hit.m_82450_().f_82480_ - at.f_82480_) + 0.03f;
        // Half-width of the square. For example, size 2 gives r = 2.2, a square 4.4 across.
        float r = size * 1.1f;

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110485_(SHADOW));
        // Each row is x, z and the texture u, v of one corner, going round the square.
        float[][] corners = {{-r,-r, 0,0},{-r, r, 0,1},{ r, r, 1,1},{ r,-r, 1,0}};
        for (float[] c : corners) {
            // Fixed full-bright light, alpha 0.75 and an upward normal for every corner.
            FastTris.put(vc, m, n, c[0], y, c[1], 1f,1f,1f, 0.75f,
                    c[2], c[3], OverlayTexture.f_118083_, 0xF000F0, 0f,1f,0f);
        }
    }

    // How much the arm curve moves in each hand state; 1 is fully lively.
    private static float liveliness(ClientHands.Hand hand) {
        // The result goes to ArmCurve.points. 0 gives a still arm, and states not listed get full
        // movement.
        return switch (hand.state) {
            case 3, 5, 6, 25, 26, 27 -> 0.0f;
            case 2, 29         -> 0.6f;
            case 4, 7          -> 0.25f;
            case 18, 19, 11    -> 0.2f;
            case 22, 23, 24    -> 0.1f;
            default            -> 1.0f;
        };
    }

    // The direction the arm enters the wrist: the straight line back to the
    // origin, turned toward the curve's fifth point the more the two disagree.
    private static Vec3 intoWrist(Vec3 back, Vec3[] curve) {
        // Fewer than five points, or a zero back vector, leave the plain back direction.
        if (curve.length < 5 || back.m_82556_() < 1.0e-6) return back;
        Vec3 tail = curve[4];
        if (tail.m_82556_() < 1.0e-6) return back;
        Vec3 a = back.m_82541_();
        Vec3 b = tail.m_82541_();
        double align = a.m_82526_(b);
        // align is the cosine between the two directions. At 0.5 or more, w is 0 (pure back). At
        // 0.1, w is 0.5. At -0.3 or less, w is 1 (pure tail).
        double w = Math.max(0, Math.min(1, (0.5 - align) / 0.8));
        Vec3 mix = a.m_82490_(1 - w).m_82549_(b.m_82490_(w));
        // If the blend cancels out, the curve's direction is used alone.
        return mix.m_82556_() < 1.0e-6 ? b : mix.m_82541_();
    }

    // How far back the palm is laid, per state.
    private static float palmTilt(int state) {
        // Degrees passed to aim, which turns the model back by this much about X after the finger
        // and palm frame.
        return switch (state) {
            case 21 -> 82f;
            case 22 -> 78f;
            case 23 -> 56f;
            case 24 -> 84f;
            default -> 90f;
        };
    }

    // Turns the hand model to face where its state wants it. With finger and
    // palm vectors the whole frame is taken from them; otherwise it is chosen
    // per state from the heading or from the arm's direction.
    private static void aim(PoseStack pose, ClientHands.Hand hand, Vec3 back) {
        if (hand.fingers != null && hand.palm != null) {
            // Each frame the shown vectors move 30% of the way toward the targets, so the frame
            // eases rather than jumps.
            hand.shownFingers = hand.shownFingers == null ? hand.fingers
                    : hand.shownFingers.m_165921_(hand.fingers, 0.3);
            hand.shownPalm = hand.shownPalm == null ? hand.palm
                    : hand.shownPalm.m_165921_(hand.palm, 0.3);
            double[] m = HandAim.frame(
                    hand.shownFingers.f_82479_, hand.shownFingers.f_82480_, hand.shownFingers.f_82481_,
                    hand.shownPalm.f_82479_, hand.shownPalm.f_82480_, hand.shownPalm.f_82481_);
            // The nine values from HandAim.frame go into a Matrix3f. setFromUnnormalized lets the
            // quaternion come out right even if the axes are not unit length.
            pose.m_252781_(new Quaternionf().setFromUnnormalized(new Matrix3f(
                    (float)m[0], (float)m[1], (float)m[2],
                    (float)m[3], (float)m[4], (float)m[5],
                    (float)m[6], (float)m[7], (float)m[8])));
            pose.m_252781_(Axis.f_252529_.m_252977_(-palmTilt(hand.state)));
            return;
        }
        if (hand.state == 25) {
            // NaN marks a yaw not yet shown, so the first frame takes the target yaw directly.
            // After that it closes 20% of the wrapped gap each frame.
            hand.shownYaw = Float.isNaN(hand.shownYaw) ? hand.yaw
                    : hand.shownYaw + Mth.m_14177_(hand.yaw - hand.shownYaw) * 0.2f;
            // How far the shown yaw lags its target, times 1.2 and clamped to ±25 degrees. This
            // becomes the bank target.
            float sway = Mth.m_14036_(Mth.m_14177_(hand.yaw - hand.shownYaw) * 1.2f, -25f, 25f);
            hand.bank += (sway - hand.bank) * 0.1f;
            // The tilt eases 10% per frame toward climb × 90, clamped to ±50. For example, a climb
            // of 0.2 aims for 18 degrees.
            hand.tilt += (Mth.m_14036_(hand.climb * 90f, -50f, 50f) - hand.tilt) * 0.1f;
            pose.m_252781_(Axis.f_252436_.m_252977_(-hand.shownYaw));
            // tips with the bearer's climb
            pose.m_252781_(Axis.f_252529_.m_252977_(-hand.tilt));
            // banks into turns
            pose.m_252781_(Axis.f_252403_.m_252977_(hand.bank));
            // The final half-turn about X flips the model over.
            pose.m_252781_(Axis.f_252529_.m_252977_(180f));
            return;
        }
        if (hand.state == 20) {
            // Direction from the origin out to the hand. Yaw comes from atan2(-x, -z) and pitch
            // from asin(y). For example, (1, 0, 0) gives a yaw of -90.
            Vec3 into = back.m_82541_().m_82490_(-1);
            pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(-into.f_82479_, -into.f_82481_))));
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(Math.asin(into.f_82480_))));
            return;
        }
        // State 20 is handled above, so it never takes this heading path even when facing is set.
        if (hand.facing) {
            // Turns with the heading, smoothed, so the hand swings rather than
            // snapping around.
            if (hand.state == 18 || hand.state == 19) {
                hand.shownYaw = Float.isNaN(hand.shownYaw) ? hand.yaw
                        : hand.shownYaw + Mth.m_14177_(hand.yaw - hand.shownYaw) * 0.3f;
                // The droop eases 20% per frame toward the hand's height change × 25, clamped to
                // -8 to 12 degrees. For example, a rise of 0.2 aims for 5.
                hand.droop += (Mth.m_14036_((float) (hand.y - hand.wasY) * 25f, -8f, 12f)
                        - hand.droop) * 0.2f;
                pose.m_252781_(Axis.f_252436_.m_252977_(hand.shownYaw));
                pose.m_252781_(Axis.f_252529_.m_252977_(-35f - hand.droop));
                return;
            }
            pose.m_252781_(Axis.f_252436_.m_252977_(hand.yaw));
            // State 27 also rolls a quarter turn about Z, with the side flipped for a mirrored
            // hand.
            if (hand.state == 27) pose.m_252781_(Axis.f_252403_.m_252977_(hand.mirrored ? -90f : 90f));
            return;
        }
        // Same direction-based turn as state 20, for hands with no heading.
        Vec3 d = back.m_82541_().m_82490_(-1);
        pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(-d.f_82479_, -d.f_82481_))));
        // state 6 stays level
        if (hand.state != 6) {
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(Math.asin(d.f_82480_))));
        }
    }

    // Draws the item held in the hand, if any.
    private static void tool(PoseStack pose, ClientHands.Hand hand,
                             MultiBufferSource buffers, int light) {
        // A tool id of 0 means no item.
        if (hand.tool == 0) return;
        Item item = Item.m_41445_(hand.tool);
        // An id that resolves to Items.f_41852_ draws nothing either.
        if (item == Items.f_41852_) return;
        pose.m_85836_();
        pose.m_252880_(TOOL_SIDE, TOOL_UP, TOOL_FORWARD);
        pose.m_252781_(Axis.f_252529_.m_252977_(POST_ROLL));
        pose.m_252781_(Axis.f_252403_.m_252977_(TOOL_ROLL));
        pose.m_85841_(TOOL_SCALE, TOOL_SCALE, TOOL_SCALE);
        // A fresh one-item stack, drawn with the first-person right-hand display context and seed
        // 0.
        Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(item),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                light, OverlayTexture.f_118083_, pose, buffers,
                Minecraft.m_91087_().f_91073_, 0);
        pose.m_85849_();
    }

    @Override
    public RenderType getRenderType(UnseenHandEntity canvas, ResourceLocation texture,
                                    MultiBufferSource buffers, float partialTick) {
        // Faint hands use a different render type for the same texture, matching armType, so the
        // model and arm switch together.
        return faint ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
    }

    private RenderType armType() { return faint ? RenderType.m_110473_(TEXTURE) : RenderType.m_110458_(TEXTURE); }

    @Override
    public Color getRenderColor(UnseenHandEntity canvas, float partialTick, int packedLight) {
        // Faint hands get a fixed pale tint with FAINT_ALPHA. Otherwise the GeckoLib default
        // colour is used.
        return faint ? Color.ofRGBA(0.75f, 0.7f, 0.85f, FAINT_ALPHA)
                : super.getRenderColor(canvas, partialTick, packedLight);
    }

    // Colour of a cut face; its centre is drawn brighter.
    private static final float[] SECTION = {0.36f, 0.16f, 0.55f};
    /**
     * Sides of both the arm tube and the cut-face cap, so the cap lines up with the tube's rings.
     */
    private static final int ARM_SIDES = 6;
    // Arc length between rings of the arm tube.
    private static final double ARM_SPACING = 0.12;

    // A hand cut off the body: the stump drawing back into the body over
    // RETRACT ticks, then the fallen hand with its piece of arm, tumbling
    // while it falls.
    private void severed(UnseenHandEntity canvas, ClientHands.Hand hand, Player bearer,
                         Vec3 at, Vec3 root, Vec3 body, PoseStack pose,
                         MultiBufferSource buffers, float partialTick, int light) {
        // Without a cut tick, age is 99, well past RETRACT, so only the fallen hand is drawn. Age
        // counts level game time since the cut, plus partialTick.
        float age = hand.cutTick < 0 ? 99f
                : (bearer.m_9236_().m_46467_() - hand.cutTick) + partialTick;
        if (hand.stump != null && hand.stump.length >= 2 && age < RETRACT) {
            float keep = 1f - age / RETRACT;   // 1 = all there, 0 = gone
            // Trims points from the start of the stump as it retracts, always leaving at least
            // two. For example, age 2 gives keep = 0.75, and a 9-point stump starts at point 2.
            int from = Math.min(hand.stump.length - 2,
                    (int) ((1f - keep) * (hand.stump.length - 1)));
            Vec3[] left = Arrays.copyOfRange(hand.stump, from, hand.stump.length);
            // the stump points are relative to the body; draw them from their first point
            Vec3 tip = body.m_82549_(left[0]);
            Vec3[] local = new Vec3[left.length];
            for (int i = 0; i < left.length; i++) local[i] = left[i].m_82546_(left[0]);
            pose.m_85836_();
            pose.m_85837_(tip.f_82479_ - root.f_82479_, tip.f_82480_ - root.f_82480_, tip.f_82481_ - root.f_82481_);
            VertexConsumer vc = buffers.m_6299_(armType());
            arm(pose, vc, local, light, hand.size);
            // The cap sits on the stump's first remaining point and faces along its first segment,
            // where the tube is thickest.
            section(pose, vc, local[0],
                    local[1].m_82546_(local[0]), THICK_AT_HAND * thickness(hand.size), light);

            pose.m_85849_();
        }
        pose.m_85836_();
        pose.m_85837_(at.f_82479_ - root.f_82479_, at.f_82480_ - root.f_82480_, at.f_82481_ - root.f_82481_);
        // Falling is judged by the hand's own height change since the last tick.
        boolean falling = Math.abs(hand.y - hand.wasY) > 0.001;
        // The tumble angle grows by 9 times the value from Minecraft.m_91297_ each frame while
        // falling, then holds still once the hand lands.
        if (falling) hand.tumble += 9f * Minecraft.m_91087_().m_91297_();
        pose.m_252781_(new Quaternionf().fromAxisAngleDeg(
                (float) hand.spin.f_82479_, (float) hand.spin.f_82480_, (float) hand.spin.f_82481_, hand.tumble));

        // Default direction to aim the fallen hand when it carries no piece of arm.
        Vec3 back = new Vec3(0, 0.6, 0.3);
        if (hand.piece != null && hand.piece.length >= 2) {
            VertexConsumer vc = buffers.m_6299_(armType());
            arm(pose, vc, hand.piece, light, hand.size);
            Vec3 end = hand.piece[hand.piece.length - 1];
            Vec3 prev = hand.piece[hand.piece.length - 2];
            section(pose, vc, end, end.m_82546_(prev), THICK_AT_BACK * thickness(hand.size), light);
            // The far end of the piece becomes the direction aim turns the hand toward.
            back = end;
        }
        // The fallen hand is drawn straight into the arm type, without MassHandInk.
        VertexConsumer ink = buffers.m_6299_(armType());
        pose.m_85836_();
        aim(pose, hand, back);
        pose.m_85841_(hand.mirrored ? -hand.size : hand.size, hand.size, hand.size);
        drawnSlot = hand.slot;
        canvas.drawnState = hand.state;
        drawnHand = hand;
        // blendState is not updated on this path, so bone blending uses whatever blendFrom already
        // holds.
        defaultRender(pose, canvas, buffers, null, ink, 0f, partialTick, light);
        drawnHand = null;
        pose.m_85849_();
        pose.m_85849_();
    }

    // A flat six-sided cap across the cut end of a tube, brighter at its centre.
    private static void section(PoseStack pose, VertexConsumer consumer,
                                Vec3 at, Vec3 along, float radius, int light) {
        // A zero-length axis gives no plane to draw in.
        if (along.m_82556_() < 1.0e-8) return;
        Vec3 t = along.m_82541_();
        // Starts from X when the axis is nearly vertical and Y otherwise, so the projection below
        // never collapses.
        Vec3 n = Math.abs(t.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // Removes the part along t, leaving n and b as unit vectors across the tube.
        n = n.m_82546_(t.m_82490_(n.m_82526_(t))).m_82541_();
        Vec3 b = t.m_82537_(n);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // a hair wider than the tube's last ring
        double r = radius * 1.05;
        final int slices = ARM_SIDES;
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices;
            double a1 = Math.PI * 2 * (i + 1) / slices;
            Vec3 p0 = at.m_82549_(n.m_82490_(Math.cos(a0) * r)).m_82549_(b.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = at.m_82549_(n.m_82490_(Math.cos(a1) * r)).m_82549_(b.m_82490_(Math.sin(a1) * r));
            // Each slice is a quad whose first two corners are both the centre, so it draws as a
            // triangle. The centre is 1.4 times brighter, for example 0.36 becomes 0.504.
            coloured(consumer, matrix, at, SECTION[0]*1.4f, SECTION[1]*1.4f, SECTION[2]*1.4f, light);
            coloured(consumer, matrix, at, SECTION[0]*1.4f, SECTION[1]*1.4f, SECTION[2]*1.4f, light);
            coloured(consumer, matrix, p1, SECTION[0], SECTION[1], SECTION[2], light);
            coloured(consumer, matrix, p0, SECTION[0], SECTION[1], SECTION[2], light);
        }
    }

    private static void coloured(VertexConsumer consumer,
                                 Matrix4f matrix, Vec3 p,
                                 float r, float g, float b, int light) {
        // Draws at full-bright light and ignores the light argument, with the shared vertexAlpha.
        FastTris.put(consumer, matrix, FastTris.RAW,
                (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_,
                r, g, b, vertexAlpha, 0.5f, 0.5f, OverlayTexture.f_118083_, 15728880, 0f, 1f, 0f);
    }

    // A six-sided tube along the points, tapering from THICK_AT_HAND at the
    // first point to THICK_AT_BACK at the last, with a ring every ARM_SPACING
    // of arc length.
    private static void arm(PoseStack pose, VertexConsumer consumer,
                            Vec3[] points, int light, float size) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        final int sides = ARM_SIDES;
        float thick = thickness(size);
        double total = 0;
        for (int i = 1; i < points.length; i++) total += points[i].m_82554_(points[i - 1]);
        // One point or a path shorter than 1e-4 draws nothing.
        if (total < 1e-4 || points.length < 2) return;

        double rx=0, ry=1, rz=0; // parallel transport: no twist as the tangent turns
        double[] lx = new double[sides], ly = new double[sides], lz = new double[sides];
        double[] cx = new double[sides], cy = new double[sides], cz = new double[sides];
        double run = 0;         // arc length to the current point
        double added = 0;       // arc length since the last ring was laid
        boolean have = false;
        for (int i = 0; i < points.length; i++) {
            if (i > 0) {
                double gap = points[i].m_82554_(points[i - 1]);
                run += gap;
                added += gap;
            }
            // Rings are always laid at the first and last points. In between, a ring is laid once
            // ARM_SPACING of arc has gathered. For example, points 0.05 apart get rings at 0, 3, 6
            // and so on.
            boolean ring = !have || i == points.length - 1 || added >= ARM_SPACING;
            if (!ring) continue;
            added = 0;
            // The tangent is a central difference. At the ends, the point itself stands in for the
            // missing neighbour.
            Vec3 from = points[Math.max(i - 1, 0)];
            Vec3 to = points[Math.min(i + 1, points.length - 1)];
            double tx = to.f_82479_ - from.f_82479_, ty = to.f_82480_ - from.f_82480_, tz = to.f_82481_ - from.f_82481_;
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // A zero tangent skips the ring, but added has already been reset, so the next ring
            // waits for another ARM_SPACING.
            if (tl < 1e-6) continue;
            tx /= tl; ty /= tl; tz /= tl;
            double dot = rx * tx + ry * ty + rz * tz;
            // Projects the last ring's normal off the new tangent. Carrying it forward this way
            // keeps the tube from twisting.
            rx -= tx * dot; ry -= ty * dot; rz -= tz * dot;
            double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (rl < 1e-4) { // normal ran parallel to the tangent: pick a fresh one
                rx = Math.abs(ty) > 0.9 ? 1 : 0; ry = Math.abs(ty) > 0.9 ? 0 : 1; rz = 0;
                dot = rx * tx + ry * ty + rz * tz;
                rx -= tx * dot; ry -= ty * dot; rz -= tz * dot;
                rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
            }
            rx /= rl; ry /= rl; rz /= rl;
            // s = tangent × normal completes the ring's frame.
            double sx = ty * rz - tz * ry, sy = tz * rx - tx * rz, sz = tx * ry - ty * rx;
            // The radius falls linearly with arc length. For example, size 2 gives thick 1.6, so
            // the hand end is 0.176, the back end 0.056 and the middle 0.116.
            double r = (THICK_AT_HAND + (THICK_AT_BACK - THICK_AT_HAND) * run / total) * thick;
            Vec3 p = points[i];
            for (int s = 0; s < sides; s++) {
                double a = Math.PI * 2 * s / sides;
                double ca = Math.cos(a) * r, sa = Math.sin(a) * r;
                cx[s] = p.f_82479_ + rx * ca + sx * sa;
                cy[s] = p.f_82480_ + ry * ca + sy * sa;
                cz[s] = p.f_82481_ + rz * ca + sz * sa;
            }
            if (have) {
                // one quad per side between the last ring and this one
                for (int s = 0; s < sides; s++) {
                    int s2 = (s + 1) % sides;
                    vertex(consumer, matrix, lx[s], ly[s], lz[s], light);
                    vertex(consumer, matrix, cx[s], cy[s], cz[s], light);
                    vertex(consumer, matrix, cx[s2], cy[s2], cz[s2], light);
                    vertex(consumer, matrix, lx[s2], ly[s2], lz[s2], light);
                }
            }
            // The current ring becomes the last ring for the next quad strip.
            System.arraycopy(cx, 0, lx, 0, sides);
            System.arraycopy(cy, 0, ly, 0, sides);
            System.arraycopy(cz, 0, lz, 0, sides);
            have = true;
        }
    }

    /**
     * Thickness never goes below 1. Size 1 gives 1, and size 2 gives 1.6.
     */
    static float thickness(float size) { return Math.max(1f, size - 0.4f); }

    /**
     * Static, so it is shared by all instances of this renderer. Each main draw call sets it from
     * faint.
     */
    private static float vertexAlpha = 1f;

    private static void vertex(VertexConsumer consumer,
                               Matrix4f matrix,
                               double x, double y, double z, int light) {
        // one colour for every vertex of the arm
        FastTris.put(consumer, matrix, FastTris.RAW,
                (float) x, (float) y, (float) z,
                0.05f, 0.02f, 0.08f, vertexAlpha, 0.5f, 0.5f, OverlayTexture.f_118083_, light, 0f, 1f, 0f);
    }

    @Override
    public void renderRecursively(PoseStack pose, UnseenHandEntity canvas, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers,
                                  VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // Blending runs only on the first pass over each bone, and only while a hand is being
        // drawn.
        if (drawnHand != null && !isReRender) blend(drawnHand, bone);
        super.renderRecursively(pose, canvas, bone, renderType, buffers, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    // Eases a bone from its pose in the previous state to the current one and
    // remembers what was shown. Rotation and position only; scale is left alone.
    private static void blend(ClientHands.Hand hand, GeoBone bone) {
        float[] target = {bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                bone.getPosX(), bone.getPosY(), bone.getPosZ()};
        // Requires hand.blendFrom to be a map already. A bone with no saved start pose is shown at
        // its target.
        float[] from = hand.blendFrom.get(bone.getName());
        float[] shown = target;
        if (from != null) {
            // w = 1 − e^(−14t) for t in seconds. After 50 ms, w is about 0.50. It reaches 0.999
            // after about 0.49 s.
            double w = 1 - Math.exp(-POSE_BLEND_RATE * (Util.m_137550_() - hand.blendAt) / 1000.0);
            if (w < 0.999) {
                shown = new float[6];
                for (int i = 0; i < 6; i++) shown[i] = from[i] + (target[i] - from[i]) * (float) w;
                bone.setRotX(shown[0]); bone.setRotY(shown[1]); bone.setRotZ(shown[2]);
                bone.setPosX(shown[3]); bone.setPosY(shown[4]); bone.setPosZ(shown[5]);
            } else hand.blendFrom.remove(bone.getName());
        }
        // Records the pose actually shown. On the next state change, this map is copied into
        // blendFrom.
        hand.shownBones.put(bone.getName(), shown);
    }

    @Override
    public void renderCube(PoseStack pose, GeoCube cube, VertexConsumer buffer,
                           int packedLight, int packedOverlay, float red, float green,
                           float blue, float alpha) {
        super.renderCube(pose, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        // tell the mass-hand ink where each cube ends
        if (buffer instanceof MassHandInk ink) ink.endCube();
    }

    @Override
    public int getPackedOverlay(UnseenHandEntity canvas, float u, float partialTick) {
        // Always returns the same no-overlay value, so the model never takes an overlay tint
        // whatever u is.
        return OverlayTexture.f_118083_;
    }
}
