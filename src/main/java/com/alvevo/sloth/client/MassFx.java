/*
 * Turns a player's mass body, arms and hand drawings into short-lived stroke particles. emit and
 * emitBase find the camera in the body's local frame and set a density from the particle setting
 * and the distance. They then feed surface points, hand silhouette edges or arm segments into
 * point(). point() keeps only points nearly edge-on to the camera and rolls per-kind chances, and
 * spawn() or a direct constructor call adds a MassFx. Each MassFx then moves every tick, either
 * following its owner's anchor or drifting, and draws one quad shaped by its kind under one of two
 * shared render types. The static RNG and the lazily learned EDGES table are shared by every call.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.client.ClientMadness;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The mass effect, drawn as paint-stroke hatching.
 *
 * Points of the mass body, its arms and the hand drawings that lie near the silhouette (nearly edge-on to the camera)
 * spawn strokes: lines along the contour, soft halos, short teeth sticking out and the odd smoke wisp. All strokes share
 * one textured sheet (a 4x4 grid: column = random cell, row = kind). Strokes spawned with an owner ride that player (or
 * one of its hands) so they move with the model.
 */
public final class MassFx extends Particle {

  private static final ResourceLocation SHEET = new ResourceLocation("reauthsloth", "textures/particle/mass_fx.png");

  /**
   * Kind values double as the sheet row (v0 = kind * 0.25) and pick the quad shape in the render
   * method and the curve in envelope(), so a kind above 3 would sample outside the 4-row sheet.
   */
  static final int EDGE = 0, HALO = 1, TOOTH = 2, WISP = 3;

  // Stroke palette.
  private static final float[] LINE      = rgb(0x4E0A9A);
  /**
   * The constructor stores col as given, so every live stroke holds one of these arrays itself;
   * writing into one recolours all strokes that use it.
   */
  private static final float[] LINE_MID  = rgb(0x691DD5);
  private static final float[] LINE_HOT  = rgb(0x8D26DD);
  private static final float[] BLUE      = rgb(0x4125EB);
  private static final float[] SMOKE     = rgb(0x1A0A30);

  // Per-point spawn rates: edge line, halo, tooth and smoke wisp.
  private static final float[] BODY_RATES = {0.80f, 0.30f, 0.10f, 0.02f};
  /**
   * Indexed as point() reads them: [0] edge line, [1] halo, [2] tooth, [3] wisp. They are per-call
   * chances scaled by gate and the blotch tone. A body edge at gate 1 and tone 1 gives 0.80 * 1.5
   * = 1.2, so it always fires.
   */
  private static final float[] ARM_RATES  = {0.36f, 0.14f, 0.03f, 0.006f};
  private static final float[] HAND_RATES = {0.16f, 0.03f, 0.012f, 0.002f};
  /**
   * The zero tooth rate means base arm segments never spawn teeth.
   */
  private static final float[] BASE_ARM_RATES = {0.10f, 0.015f, 0.0f, 0.001f};

  /**
   * point() drops a point when |normal·view| exceeds this. Otherwise gate = 1 - |dot| / 0.30, so a
   * dot of 0.15 gives gate 0.5.
   */
  private static final float EDGE_BAND = 0.30f; // viewer dot-product window for the grazing silhouette

  /**
   * Compared with the camera-to-feet distance in both emit and emitBase.
   */
  private static final double FAR = 96.0;       // farther than this the mass has no strokes at all

  /** Stroke scale for hand drawings. */
  private static final float HAND_SCALE = 0.4f;

  /** Hand edge-line knots: one sample about every 0.2 units along a silhouette edge. */
  private static final float HAND_SPACING = 0.20f;

  /** Outward probe distance for the test whether a stroke lies against another cube of the drawing. */
  private static final float HAND_GAP = 0.16f;

  private static final float HAND_NEAR = 0.05f;

  /** Parse a 0xRRGGBB constant into a normalized float triple. */
  private static float[] rgb(int rgb) {
    // Shifts out each 8-bit channel and divides by 255; 0x336699 gives (0.2, 0.4, 0.6).
    return new float[]{ ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
  }

  /**
   * The first override turns on blending and turns off depth writes and culling, binds SHEET, and
   * begins a QUADS batch. The second turns culling, depth writes and the default blend back on, so
   * the two must bracket every batch of these strokes.
   */
  private static final class Sheet implements ParticleRenderType {
    private final boolean additive;

    Sheet(boolean additive) { this.additive = additive; }

    @Override
    public void m_6505_(BufferBuilder b, TextureManager tex) {
      RenderSystem.enableBlend();
      // Additive sheets use ONE as the destination factor, so colour only ever adds and glows.
      // Paint sheets use ordinary alpha blending that can darken what lies behind.
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
          additive ? GlStateManager.DestFactor.ONE : GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
      // With depth writes off, overlapping translucent strokes don't clip one another by depth
      // order.
      RenderSystem.depthMask(false);
      RenderSystem.disableCull(); // quads may face either way
      RenderSystem.setShader(GameRenderer::m_172820_);
      RenderSystem.setShaderColor(1, 1, 1, 1);
      tex.m_118506_(SHEET).m_117960_(true, false);
      RenderSystem.setShaderTexture(0, SHEET);
      b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
    }

    @Override
    public void m_6294_(Tesselator t) {
      t.m_85914_();
      RenderSystem.enableCull();
      RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();
    }

    @Override
    public String toString() { return additive ? "reauthsloth:mass_light" : "reauthsloth:mass_paint"; }
  }

  /**
   * Only these two instances exist, and m_7556_ hands back one of them according to the light
   * flag.
   */
  private static final ParticleRenderType PAINT = new Sheet(false);
  private static final ParticleRenderType LIGHT = new Sheet(true);

  // ---- per-instance state ------------------------------------------------

  private final int kind;
  /**
   * Random column 0 to 3 on the sheet, so strokes of one kind vary in look.
   */
  private final int cell;
  private final boolean light;

  /** Non-null: the stroke rides this player (or its onHand) and follows it every tick. */
  private final Player owner;
  /**
   * Used only together with owner: the anchor is then onHand.at(owner, 1f) instead of the owner's
   * position.
   */
  private final ClientHands.Hand onHand;

  private final float[] col;
  /**
   * ax, ay and az hold the stroke axis (zero when none is given). vx, vy and vz hold the per-tick
   * drift.
   */
  private final float size, length, alpha0;
  private final float ax, ay, az, vx, vy, vz;
  /**
   * Offset from the anchor, kept only for owned strokes so that the position each tick is anchor
   * plus offset.
   */
  private double ox, oy, oz;
  private float spinAt;
  private final float spin;

  /**
   * vel must hold three values. A null axis gives a zero axis, and an EDGE or TOOTH built that way
   * always hits the tl check in the render method and draws nothing.
   */
  private MassFx(ClientLevel level, Player owner, ClientHands.Hand onHand, double x, double y, double z, int kind, boolean light, float[] axis,
                 float size, float length, int lifetime, float[] col, float alpha, float[] vel, Random rng) {
    super(level, x, y, z);
    this.kind = kind;
    this.light = light;
    this.owner = owner;
    this.onHand = onHand;
    this.size = size;
    this.length = length;
    this.f_107225_ = lifetime;
    this.col = col;
    this.alpha0 = alpha;
    this.ax = axis == null ? 0 : axis[0];
    this.ay = axis == null ? 0 : axis[1];
    this.az = axis == null ? 0 : axis[2];
    this.vx = vel[0]; this.vy = vel[1]; this.vz = vel[2];
    this.cell = rng.nextInt(4);
    this.spinAt = rng.nextFloat() * (float) (Math.PI * 2);
    // Spin per tick lies in [-0.04, 0.04) radians and is added to spinAt each tick.
    this.spin = (rng.nextFloat() - 0.5f) * 0.08f;
    this.f_107219_ = false;
    this.f_107226_ = 0;
    if (owner != null) {
      // The offset is taken once, at spawn, against the same anchor the tick method later follows.
      Vec3 w = onHand != null ? onHand.at(owner, 1f) : owner.m_20182_();
      this.ox = x - w.f_82479_; this.oy = y - w.f_82480_; this.oz = z - w.f_82481_;
    }
  }

  @Override
  public void m_5989_() {
    // The render method lerps from these copied fields to the current ones by pt, so they must
    // hold last tick's position before it moves.
    this.f_107209_ = this.f_107212_; this.f_107210_ = this.f_107213_; this.f_107211_ = this.f_107214_;
    // The stroke ends once f_107224_ reaches the lifetime passed in, or early when the owner's
    // m_213877_ is true.
    if (++this.f_107224_ >= this.f_107225_ || (owner != null && owner.m_213877_())) m_107274_();
    else {
      this.spinAt += this.spin;
      if (owner != null) {
        // Drift relative to the anchor, then follow it.
        this.ox += vx; this.oy += vy; this.oz += vz;
        Vec3 w = onHand != null ? onHand.at(owner, 1f) : owner.m_20182_();
        m_107264_(w.f_82479_ + ox, w.f_82480_ + oy, w.f_82481_ + oz);
      } else {
        // Wisps wobble sideways by a sine whose amplitude grows with age, and all their motion
        // decays by 0.97 per tick: 0.544 at age 20, 0.296 at age 40.
        float drift = kind == WISP ? Mth.m_14031_(spinAt * 3f + f_107224_ * 0.05f) * 0.0012f * f_107224_ : 0;
        float slow = kind == WISP ? (float) Math.pow(0.97, f_107224_) : 1f;
        m_107264_(f_107212_ + (vx + drift) * slow, f_107213_ + vy * slow, f_107214_ + vz * slow);
      }
    }
  }

  /** Draw-in-fast, dissolve-in-soft alpha shaping per kind. */
  private float envelope(float t) {
    // t runs from 0 to 1, and every curve reaches 0 at t = 1. EDGE and TOOTH start at 0.35 alpha
    // and reach full alpha by t ≈ 0.16, and at t = 0.5 they give 0.5^0.7 ≈ 0.62. HALO ramps to
    // full at t = 1/3 and gives 0.5 at mid-life. WISP gives 0.5^1.4 ≈ 0.38 at mid-life.
    return switch (kind) {
      case EDGE, TOOTH -> Math.min(1f, t * 4f + 0.35f) * (float) Math.pow(1 - t, 0.7);
      case HALO -> Math.min(1f, t * 3f) * (1 - t);
      default -> Math.min(1f, t * 5f) * (float) Math.pow(1 - t, 1.4);
    };
  }

  @Override
  public void m_5744_(VertexConsumer buf, Camera cam, float pt) {
    Vec3 c = cam.m_90583_();
    float cx = (float) (Mth.m_14139_(pt, this.f_107209_, this.f_107212_) - c.f_82479_);
    float cy = (float) (Mth.m_14139_(pt, this.f_107210_, this.f_107213_) - c.f_82480_);
    float cz = (float) (Mth.m_14139_(pt, this.f_107211_, this.f_107214_) - c.f_82481_);
    // Life fraction, including the partial tick, clamped so envelope() never sees t outside 0 to
    // 1.
    float k = Mth.m_14036_((f_107224_ + pt) / this.f_107225_, 0f, 1f);
    float a = alpha0 * envelope(k);
    if (a <= 0.003f) return;
    float d = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
    // Strokes very close to the camera are dropped; this also keeps the division by d below away
    // from near zero.
    if (d < 0.3f) return;

    // Direction from the stroke toward the camera.
    float fx = -cx / d, fy = -cy / d, fz = -cz / d;
    // Strokes thicken with distance, never below their near size.
    float thick = Math.max(1f, d * 0.012f);

    float px = cx, py = cy, pz = cz; // the quad's centre relative to the camera
    float ux, uy, uz, wx, wy, wz; // the quad's two half-axes
    if (kind == EDGE || kind == TOOTH) {
      // Axis x look: the stroke's width direction, perpendicular to the view.
      float tx = ay * fz - az * fy, ty = az * fx - ax * fz, tz = ax * fy - ay * fx;

      float tl = Mth.m_14116_(tx * tx + ty * ty + tz * tz);

      if (tl < 0.001f) return;

      float half = size * thick / tl;

      tx *= half; ty *= half; tz *= half;

      if (kind == EDGE) {
        // world() turns a unit tangent into a unit axis, so the quad spans the full length along
        // it.
        ux = ax * length * 0.5f; uy = ay * length * 0.5f; uz = az * length * 0.5f; // long axis runs along the axis
        wx = tx; wy = ty; wz = tz;
      } else {
        ux = tx; uy = ty; uz = tz;
        wx = -ax * length * 0.5f; wy = -ay * length * 0.5f; wz = -az * length * 0.5f;
        px -= wx; py -= wy; pz -= wz; // base sits on the point, tip stands length out along the axis
      }

    } else {
      // HALO/WISP: a camera-facing quad spinning in its own plane.
      float s = size * thick * (kind == WISP ? (1f + 1.5f * k) : (1f + 0.5f * k));
      // (fz, 0, -fx) is horizontal and perpendicular to the view. Looking straight up or down
      // makes it near zero, and unit2 then falls back to the x axis.
      float[] r = unit2(fz, 0, -fx); // horizontal direction across the view
      float ix = fy * r[2], iy = fz * r[0] - fx * r[2], iz = -fy * r[0]; // look x r: the other in-plane direction
      // Both half-axes are r and i turned by the same angle, so the quad stays square and in the
      // camera plane. uy takes only the i term because r[1] is always 0.
      float cs = Mth.m_14089_(spinAt + spin * pt) * s, sn = Mth.m_14031_(spinAt + spin * pt) * s;
      ux = r[0] * cs + ix * sn; uy = iy * sn; uz = r[2] * cs + iz * sn;
      wx = -r[0] * sn + ix * cs; wy = iy * cs; wz = -r[2] * sn + iz * cs;
    }

    // Each kind and cell selects a quarter-sized tile; cell 2 of HALO samples u 0.5 to 0.75 and v
    // 0.25 to 0.5.
    float u0 = cell * 0.25f, u1 = u0 + 0.25f, v0 = kind * 0.25f, v1 = v0 + 0.25f;
    // Channels become 0 to 255 bytes by truncation, so alpha 0.5 gives 127.
    int r0 = (int) (col[0] * 255), g0 = (int) (col[1] * 255), b0 = (int) (col[2] * 255), a0 = (int) (a * 255);
    // Corners go around the quad in order. Culling is off in Sheet, so the facing of this winding
    // doesn't matter.
    vertex(buf, px - ux - wx, py - uy - wy, pz - uz - wz, u0, v0, r0, g0, b0, a0);
    vertex(buf, px + ux - wx, py + uy - wy, pz + uz - wz, u1, v0, r0, g0, b0, a0);
    vertex(buf, px + ux + wx, py + uy + wy, pz + uz + wz, u1, v1, r0, g0, b0, a0);
    vertex(buf, px - ux + wx, py - uy + wy, pz - uz + wz, u0, v1, r0, g0, b0, a0);
  }

  private static float[] unit2(float x, float y, float z) {
    float l = Mth.m_14116_(x * x + y * y + z * z);
    // Any near-zero vector becomes the x axis, so callers always get a unit result.
    return l < 1e-4f ? new float[]{1, 0, 0} : new float[]{x / l, y / l, z / l};
  }

  private static void vertex(VertexConsumer buf, float x, float y, float z, float u, float v, int r, int g, int b, int a) {
    buf.m_5483_(x, y, z).m_7421_(u, v).m_6122_(r, g, b, a).m_5752_();
  }

  @Override
  public ParticleRenderType m_7556_() { return light ? LIGHT : PAINT; }

  @Override
  public boolean shouldCull() { return false; }

  // ---- emission ----------------------------------------------------------

  private static final Random RNG = new Random();

  /** Face pairs sharing a cube edge and that edge's two corners, four ints per edge; learned once from the first ink. */
  private static int[] EDGES;

  /** Spawn strokes for a player's mass body, its arms and its hand drawings. */
  static void emit(Minecraft mc, Player player, long now) {
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    Vec3 feet = player.m_20182_();
    double dist = cam.m_82554_(feet);
    if (dist > FAR) return;
    // Particle setting and distance thin every mark.
    ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
    // Example: DECREASED at 50 units gives 0.6 * 0.5 = 0.3. Any status other than ALL or DECREASED
    // falls to 0.25.
    float density = (status == ParticleStatus.ALL ? 1f : status == ParticleStatus.DECREASED ? 0.6f : 0.25f)
        * (dist > 40 ? 0.5f : 1f);

    ClientMass.build();
    // The prepare result is capped at 1, so it can only thin the strokes and never add to them.
    density *= Math.min(1f, ClientMass.prepare(player.m_19879_(), now, 1f));
    float yawHere = player.f_20883_; // body yaw: the local frame of the mass
    // Camera offset turned into the body-local frame; point() compares every surface point and
    // normal against it, so they must come in that same frame.
    float[] camW = ClientMass.local(cam.m_82546_(feet), yawHere);
    float lt = now;
    ClientHands.Set set = ClientHands.of(player.m_20148_());

    // In own first person the body and arms are skipped; the hands are still drawn.
    if (!ClientMass.ownFirstPerson(player)) {
      // Reads 642 points of three floats each from bodyPos and bodyNormal. q is a fresh copy, so
      // warp changes only this point and leaves bodyPos intact.
      for (int i = 0; i < 642; i++) {
        int k = i * 3;
        float[] q = {ClientMass.bodyPos[k], ClientMass.bodyPos[k + 1], ClientMass.bodyPos[k + 2]};
        ClientMass.warp(q);
        // Body strokes use full scale and radius 2, so a grazing point is pushed up to 0.05 + 2 *
        // 0.3 * 1.1 = 0.71 toward the camera.
        point(mc, player, feet, yawHere, q[0], q[1], q[2], ClientMass.bodyNormal[k], ClientMass.bodyNormal[k + 1], ClientMass.bodyNormal[k + 2], camW, lt, 1f, BODY_RATES, 2f, density, true, null);
      }
      if (set != null) for (ClientHands.Hand hand : set.hands()) {
        if (hand.size <= 0.05f) continue; // too small to draw
        ClientMass.Arm a = ClientMass.shapeOf(hand, ClientMass.local(hand.at(player, 1f).m_82546_(feet), yawHere));
        int n = a.pos.length / 3;
        // Arm points use scale 0.72 and radius 0.45 with the arm rates.
        for (int i = 0; i < n; i++) point(mc, player, feet, yawHere, a.pos[i * 3], a.pos[i * 3 + 1], a.pos[i * 3 + 2],
            a.normal[i * 3], a.normal[i * 3 + 1], a.normal[i * 3 + 2], camW, lt, 0.72f, ARM_RATES, 0.45f, density, true, null);
      }
    }

    // This loop sits outside the first-person check, so hand drawings show in every view.
    if (set != null) for (ClientHands.Hand h : set.hands()) {
      if (h.size > 0.05f) hand(mc, player, feet, yawHere, h, camW, lt, density);
    }
  }

  // ---- hands canvas ------------------------------------------------------

  /**
   * One hand drawing: strokes along the silhouette edges of its ink cubes (edges between a face toward the camera and one
   * away from it). Strokes whose outward probe lands inside another cube are faded.
   */
  private static void hand(Minecraft mc, Player player, Vec3 feet, float yawHere, ClientHands.Hand h, float[] camW, float t, float density) {
    // ink holds 24 corners per cube (six faces of four corners), three floats each, so each cube
    // takes 72 floats.
    float[] ink = h.ink;
    if (ink == null || h.inkCubes == 0) return;

    if (EDGES == null) learnEdges(ink);

    float[] w = ClientMass.local(h.at(player, 1f).m_82546_(feet), yawHere);
    // Yaw in radians. The turn below goes the opposite way from world(), so world() in point()
    // turns these corners back by the same yaw.
    float by = yawHere * 0.017453292f, cb = Mth.m_14089_(by), sb = Mth.m_14031_(by);

    int n = h.inkCubes;
    // Cube corners turned by the yaw and placed at the hand; centre is each cube's corner average.
    float[] cube = new float[n * 72], centre = new float[n * 3];
    for (int i = 0; i < n * 24; i++) {
      float cx = ink[i * 3], cy = ink[i * 3 + 1], cz = ink[i * 3 + 2];
      cube[i * 3]     = cx * cb + cz * sb + w[0];
      cube[i * 3 + 1] =                    cy        + w[1];
      cube[i * 3 + 2] = -cx * sb + cz * cb + w[2];
      // Corner i belongs to cube i / 24, and each adds a 24th of itself, so centre ends as that
      // cube's corner average.
      for (int a = 0; a < 3; a++) centre[(i / 24) * 3 + a] += cube[i * 3 + a] / 24f;
    }

    boolean[] front = new boolean[6];
    for (int c = 0; c < n; c++) {
      int cb0 = c * 72; // this cube's 24 corners
      float mx = centre[c * 3], my = centre[c * 3 + 1], mz = centre[c * 3 + 2];
      for (int f = 0; f < 6; f++) {
        // Face f's corners start at f * 12 floats in. The first and third corners are assumed to
        // lie opposite each other, which holds when corners run around the face.
        int v = cb0 + f * 12;
        // Face centre from two opposite corners.
        float fx = (cube[v] + cube[v + 6]) / 2, fy = (cube[v + 1] + cube[v + 7]) / 2, fz = (cube[v + 2] + cube[v + 8]) / 2;
        // A face counts as front when its outward vector (face centre minus cube centre) has a
        // positive dot with the vector to the camera.
        front[f] = (fx - mx) * (camW[0] - fx) + (fy - my) * (camW[1] - fy) + (fz - mz) * (camW[2] - fz) > 0;
      }
      for (int i = 0; i < EDGES.length; i += 4) {
        if (front[EDGES[i]] == front[EDGES[i + 1]]) continue; // both faces turn the same way: not a silhouette edge
        int pa = cb0 + EDGES[i + 2] * 3, pb = cb0 + EDGES[i + 3] * 3;
        float dx = cube[pb] - cube[pa], dy = cube[pb + 1] - cube[pa + 1], dz = cube[pb + 2] - cube[pa + 2];
        // Example: an edge 0.5 long gives 2 knots at k = 0.25 and 0.75. An edge 0.1 long gives 0,
        // raised to 1 knot at the midpoint.
        int knots = Math.max(1, (int) (Mth.m_14116_(dx * dx + dy * dy + dz * dz) / HAND_SPACING));
        for (int s = 0; s < knots; s++) {
          float k = (s + 0.5f) / knots;
          float ex = cube[pa] + dx * k, ey = cube[pa + 1] + dy * k, ez = cube[pa + 2] + dz * k;
          float[] view = ClientMass.unit(camW[0] - ex, camW[1] - ey, camW[2] - ez);

          // Outward from the cube centre, projected onto the plane perpendicular to the view.
          float ox = ex - mx, oy = ey - my, oz = ez - mz;
          float oDot = ox * view[0] + oy * view[1] + oz * view[2];
          ox -= view[0] * oDot; oy -= view[1] * oDot; oz -= view[2] * oDot;
          float ol = Mth.m_14116_(ox * ox + oy * oy + oz * oz);
          // When the outward vector runs along the view, nothing remains across the screen, so the
          // knot is skipped.
          if (ol < 1e-4f) continue;
          ox /= ol; oy /= ol; oz /= ol;

          // Probe outward: near another cube's centre the edge is inside the drawing.
          float px2 = ex + ox * HAND_GAP, py2 = ey + oy * HAND_GAP, pz2 = ez + oz * HAND_GAP;
          boolean hide = false;
          for (int q = 0; q < n && !hide; q++) {
            if (q == c) continue;
            float hx = px2 - centre[q * 3], hy = py2 - centre[q * 3 + 1], hz = pz2 - centre[q * 3 + 2];
            // A squared distance under 0.05 means the probe lies within about 0.22 of another
            // cube's centre.
            hide = hx * hx + hy * hy + hz * hz < 0.05f;
          }
          // The knot is set 0.08 toward the camera and passed with the screen-plane outward as its
          // normal. That normal has no view component, so it always falls in the edge band at full
          // gate. Hidden knots keep only 8% of the density.
          point(mc, player, feet, yawHere, ex + view[0] * 0.08f, ey + view[1] * 0.08f, ez + view[2] * 0.08f, ox, oy, oz, camW, t, HAND_SCALE, HAND_RATES, 0f, hide ? density * 0.08f : density, true, h);
        }
      }
    }
  }

  /**
   * Learn once which face pairs of a cube share an edge, and that edge's two corners, from the first cube of the ink
   * (six faces of four corners each).
   */
  private static void learnEdges(float[] line) {
    List<Integer> out = new ArrayList<>();
    // For each face pair, the first coinciding corner is remembered, and each later one emits (a,
    // b, first, later). On a plain cube, adjacent faces share two corners, so 12 pairs give 48
    // ints and opposite faces give none.
    for (int a = 0; a < 6; a++) for (int b = a + 1; b < 6; b++) {
      int i = -1;
      for (int x = a * 4; x < a * 4 + 4; x++) for (int y = b * 4; y < b * 4 + 4; y++) {
        float dx = line[x * 3] - line[y * 3], dy = line[x * 3 + 1] - line[y * 3 + 1], dz = line[x * 3 + 2] - line[y * 3 + 2];
        // A squared distance of 1e-6 lets corners match within 0.001 units.
        if (dx * dx + dy * dy + dz * dz > 1e-6f) continue; // corners must coincide
        if (i < 0) i = x; else { out.add(a); out.add(b); out.add(i); out.add(x); }
      }
    }
    // Entries are corner indices 0 to 23 inside one cube, used as offsets from each cube's base in
    // hand().
    EDGES = new int[out.size()];

    for (int j = 0; j < EDGES.length; j++) EDGES[j] = out.get(j);
  }

  /** Strokes for the hands of a player's base: each hand's drawing plus its arm line. */
  static void emitBase(Minecraft mc, Player player, ClientHands.Set set, long now) {
    // Bases of players other than mc.f_91074_ draw only when ClientMadness.canSeeUnseen() is true.
    if (player != mc.f_91074_ && !ClientMadness.canSeeUnseen()) return;
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    Vec3 feet = player.m_20182_();
    double dist = cam.m_82554_(feet);
    if (dist > FAR) return;
    ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
    int handCount = 0;
    for (ClientHands.Hand ignored : set.hands()) handCount++;
    // Many hands share the budget of ten.
    float density = (status == ParticleStatus.ALL ? 1f : status == ParticleStatus.DECREASED ? 0.6f : 0.25f)
        * (dist > 40 ? 0.5f : 1f) * Math.min(1f, 10f / Math.max(1, handCount));
    // Yaw 0 leaves offsets unrotated, and the same 0 goes to hand() and baseArm so all three share
    // one frame.
    float[] camW = ClientMass.local(cam.m_82546_(feet), 0f);
    for (ClientHands.Hand h : set.hands()) {
      if (h.size <= 0.05f) continue;
      hand(mc, player, feet, 0f, h, camW, now, density);
      baseArm(mc, player, feet, h, camW, now, density);
    }
  }

  /** Strokes along a hand's arm line, one per segment, set off to a random side across the view. */
  private static void baseArm(Minecraft mc, Player player, Vec3 feet, ClientHands.Hand h, float[] camW, float t, float density) {
    float[] ink = h.armInk;
    if (ink == null) return;
    Vec3 w = h.at(player, 1f).m_82546_(feet);
    // Walks consecutive point pairs. The i + 5 bound keeps the second point in range, so 4 points
    // give 3 segments (i = 0, 3, 6).
    for (int i = 0; i + 5 < h.armPoints * 3; i += 3) {
      float mx = (ink[i] + ink[i + 3]) / 2 + (float) w.f_82479_, my = (ink[i + 1] + ink[i + 4]) / 2 + (float) w.f_82480_, mz = (ink[i + 2] + ink[i + 5]) / 2 + (float) w.f_82481_;
      float lx = ink[i + 3] - ink[i], ly = ink[i + 4] - ink[i + 1], lz = ink[i + 5] - ink[i + 2];
      float[] view = ClientMass.unit(camW[0] - mx, camW[1] - my, camW[2] - mz);
      // The cross product lies across both the segment and the view. It is zero for a zero-length
      // segment or one pointing at the camera, and those segments are skipped.
      float ex = ly * view[2] - lz * view[1], ey = lz * view[0] - lx * view[2], ez = lx * view[1] - ly * view[0]; // line x view
      float el = Mth.m_14116_(ex * ex + ey * ey + ez * ez);
      if (el < 1e-4f) continue;

      // The side is drawn afresh for every segment on every call.
      float side = RNG.nextBoolean() ? 1f : -1f;
      ex *= side / el; ey *= side / el; ez *= side / el;
      // Each stroke sits 0.05 to that side at scale 0.3, with radius 0 so its lift is fixed.
      point(mc, player, feet, 0f, mx + ex * 0.05f, my + ey * 0.05f, mz + ez * 0.05f, ex, ey, ez, camW, t, 0.3f, BASE_ARM_RATES, 0f, density, true, h);
    }
  }

  private static float blotch(float x, float y, float z, float t) {
    // Smooth tone field in [0, 1], drifting with time.
    float n = Mth.m_14031_(x * 1.7f + t * 0.05f) * Mth.m_14031_(y * 1.3f - t * 0.04f + 1f)
        * Mth.m_14031_(z * 1.5f + 0.5f + t * 0.03f) + 0.5f * Mth.m_14031_(x * 3.1f - z * 2.3f + t * 0.07f);
    // The raw sum lies within [-1.5, 1.5]. Scaling and offsetting then clamping maps n = 0 to 0.12
    // and anything from about 0.55 up to 1.
    return Mth.m_14036_(n * 1.6f + 0.12f, 0f, 1f);
  }

  // ---- stroke spawning ---------------------------------------------------

  /**
   * Shade one body-local surface point: if it is nearly edge-on to the camera, spawn edge lines, halos, teeth and
   * smoke wisps with the given rates.
   */
  private static void point(Minecraft mc, Player player, Vec3 feet, float yawHere, float pointX, float pointY, float pointZ,
                            float normalX, float normalY, float normalZ, float[] camW, float t,
                            float scale, float[] rates, float radius, float density, boolean rides, ClientHands.Hand onHand) {
    float toCamX = camW[0] - pointX, toCamY = camW[1] - pointY, toCamZ = camW[2] - pointZ;
    float dist = Mth.m_14116_(toCamX * toCamX + toCamY * toCamY + toCamZ * toCamZ);

    // Points within 0.5 of the camera are dropped; this also keeps the normalising division safe.
    if (dist < 0.5f) return;

    toCamX /= dist; toCamY /= dist; toCamZ /= dist;
    float dot = normalX * toCamX + normalY * toCamY + normalZ * toCamZ;
    // The absolute value lets faces turned away from the camera also count as silhouette.
    float edge = Math.abs(dot);

    if (edge > EDGE_BAND) return;

    float gate = 1f - edge / EDGE_BAND; // 1 on the silhouette, 0 at the band's edge
    gate *= density;
    float b = blotch(pointX, pointY, pointZ, t);

    float gx = normalY * toCamZ - normalZ * toCamY, gy = normalZ * toCamX - normalX * toCamZ, gz = normalX * toCamY - normalY * toCamX; // normal x view = tangent
    float gl = Mth.m_14116_(gx * gx + gy * gy + gz * gz);

    // For a unit normal inside the band, gl is at least about 0.95, so only zero-length normals
    // reach this return.
    if (gl < 1e-4f) return;

    float[] tangent = world(gx / gl, gy / gl, gz / gl, yawHere);
    // The normal with its view component removed: outward across the screen.
    float[] out = ClientMass.unit(normalX - toCamX * dot + 1e-5f, normalY - toCamY * dot, normalZ - toCamZ * dot);
    float[] outW = world(out[0], out[1], out[2], yawHere);
    // Grazing-exact points lift only 0.05, and points at the band's edge lift further by radius *
    // edge * 1.1.
    float push = 0.05f + radius * edge * 1.1f;
    // The lifted point goes through world() and is added to the feet to give the world spawn
    // position.
    float[] at = world(pointX + toCamX * push, pointY + toCamY * push, pointZ + toCamZ * push, yawHere);
    double wx = feet.f_82479_ + at[0], wy = feet.f_82480_ + at[1], wz = feet.f_82481_ + at[2];
    Player ride = rides ? player : null;
    ClientLevel level = mc.f_91073_;

    // Example: body rate 0.8, gate 0.5 and tone 0.5 give 0.8 * 0.5 * 1.0 = 0.4.
    if (RNG.nextFloat() < rates[0] * gate * (0.5f + b)) {
      float len = scale * range(0.55f, 1.05f) * (0.8f + 0.5f * b);
      float width = scale * (0.13f + 0.17f * b) * range(0.8f, 1.2f);
      spawn(mc, level, ride, onHand, wx, wy, wz, outW, 0.015f, EDGE, false, tangent, width, len, 5 + RNG.nextInt(5),
          RNG.nextFloat() < 0.55f ? LINE : LINE_MID, 0.9f, 0.005f);
      // A thinner additive overlay rides on the same spot; hands get it 10% of the time, other
      // points 30% to 80% by tone.
      if (RNG.nextFloat() < (onHand != null ? 0.1f : 0.3f + 0.5f * b)) {
        spawn(mc, level, ride, onHand, wx, wy, wz, outW, 0.015f, EDGE, true, tangent, width * 0.55f, len * 0.8f,
            3 + RNG.nextInt(4), LINE_HOT, 0.75f, 0.004f);
      }
    }
    // Squaring the tone makes halos gather in the darkest blotches: tone 0.5 gives 0.65, tone 1
    // gives 1.85.
    if (RNG.nextFloat() < rates[1] * gate * (0.25f + b * b * 1.6f)) {
      float s = scale * range(0.32f, 0.6f) * (0.8f + 1.1f * b);
      spawn(mc, level, ride, onHand, wx, wy, wz, outW, s * 0.28f, HALO, false, null, s, s, 7 + RNG.nextInt(6), LINE,
          0.34f + 0.2f * b, 0.012f);
      // The blue additive glow appears only off the hands and only where the tone is above 0.72.
      if (onHand == null && b > 0.72f && RNG.nextFloat() < 0.3f) {
        spawn(mc, level, ride, onHand, wx, wy, wz, outW, s * 0.2f, HALO, true, null, s * 0.62f, s * 0.62f,
            4 + RNG.nextInt(4), BLUE, 0.45f, 0.008f);
      }
    }
    if (RNG.nextFloat() < rates[2] * gate * (0.2f + b * 1.1f)) {
      float len = scale * range(0.12f, 0.3f) * (0.7f + 0.9f * b);
      // The tooth's axis is the screen-plane outward, so it sticks out from the silhouette; with
      // zero lift its base sits on the point.
      spawn(mc, level, ride, onHand, wx, wy, wz, outW, 0f, TOOTH, true, outW, scale * range(0.1f, 0.18f), len,
          3 + RNG.nextInt(4), RNG.nextFloat() < 0.6f ? LINE_MID : LINE_HOT, 0.85f, 0.01f);
    }
    // Smoke wisps rise freely in the world, not from downward-facing points.
    if (normalY > -0.25f && RNG.nextFloat() < rates[3] * gate) {
      float s = scale * range(0.45f, 0.85f);
      float[] drift = {outW[0] * 0.01f, outW[1] * 0.01f + range(0.012f, 0.024f), outW[2] * 0.01f};
      // Wisps get no owner even when the point comes from a hand, so they always drift freely for
      // 26 to 40 ticks.
      mc.f_91061_.m_107344_(new MassFx(level, null, null, wx + outW[0] * 0.05, wy + outW[1] * 0.05,
          wz + outW[2] * 0.05, WISP, false, null, s, s, 26 + RNG.nextInt(15),
          RNG.nextFloat() < 0.65f ? SMOKE : LINE, 0.13f, drift, RNG));
    }
  }

  /** Spawn one stroke lifted along out, drifting along out at the given speed. */
  private static void spawn(Minecraft mc, ClientLevel level, Player ride, ClientHands.Hand onHand, double x, double y, double z,
                            float[] out, float lift, int kind, boolean light, float[] axis, float size, float length,
                            int life, float[] col, float alpha, float speed) {
    // The start moves lift units along out, and each tick adds out * speed, taken relative to the
    // anchor when ride is set.
    mc.f_91061_.m_107344_(new MassFx(level, ride, onHand, x + out[0] * lift, y + out[1] * lift, z + out[2] * lift,
        kind, light, axis, size, length, life, col, alpha,
        new float[]{out[0] * speed, out[1] * speed, out[2] * speed}, RNG));
  }

  /**
   * Uniform in [lo, hi) from the shared RNG.
   */
  private static float range(float lo, float hi) { return lo + (hi - lo) * RNG.nextFloat(); }

  /** Body-local offset to world space, rotated by the body yaw. */
  private static float[] world(float bx, float by, float bz, float bodyYaw) {
    // Degrees to radians; a yaw of 90 turns (1, 0, 0) into (0, 0, 1).
    float a = bodyYaw * 0.017453292f;
    float c = Mth.m_14089_(a), s = Mth.m_14031_(a);

    return new float[]{bx * c - bz * s, by, bx * s + bz * c};
  }
}
