/*
 * Draws the madness meter on the HUD after each GUI render. onHud passes the GUI size and a
 * fractional time t to draw, which eases the shown level toward ClientMeter.level and works out
 * the slide-in, stage transition and tremble. frame then paints the whole picture into the shared
 * PX buffer of W by H packed ARGB ints. Every painter goes through put, which composites over what
 * PX already holds, so paint order sets layering: back arm strands, glass and mass, pins, front
 * arms and hands, then the cocoon. emit turns each row into runs of one colour and fills them,
 * faded by appear; transform starts a stage animation and forget resets the static state.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.authcore.client.SideBars;
import com.alvevo.sloth.Meter;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD meter for madness. The art is drawn as software pixels into a 40x124
 * buffer and emitted as row-run fills in a side bar slot, with a vertical
 * label beside it.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class MeterBar {

   /**
    * Key handed to SideBars.right to find this bar's slot.
    */
   static final String SIDE_BAR = "reauthsloth:madness";

   /**
    * Colours are RGB triples that put reads as c[0], c[1] and c[2]; alpha comes separately as the
    * coverage argument.
    */
   static final int[] HAND = { 0x0C, 0x0A, 0x12 };
   static final int[] HAND_HI = { 0x22, 0x1C, 0x30 };
   static final int[] PIN_LIGHT = { 0xC2, 0xB3, 0xB8 };
   static final int[] PIN_DARK = { 0x7D, 0x6C, 0x72 };
   static final int[] PIN_LINE = { 0x3A, 0x2E, 0x34 };
   static final int[] V10 = { 0x2F, 0x00, 0x68 };
   static final int[] V50 = { 0x4B, 0x00, 0x89 };
   static final int[] V90 = { 0x60, 0x00, 0xCD };
   static final int[] V99 = { 0x75, 0x00, 0xEF };
   static final int[] V_HOT = { 0xBE, 0x96, 0xFF };
   static final int[] GLASS = { 0x10, 0x0A, 0x18 };
   static final int[] GLASS_RIM = { 0x3B, 0x23, 0x50 };
   /**
    * Coverage out of 255 for the glass interior, so arm strands painted before the glass still
    * show through it.
    */
   static final int GLASS_A = 170;
   static final int[] MASS_TOP = { 0x4A, 0x2D, 0x63 };
   static final int[] MASS_BOT = { 0x18, 0x0E, 0x22 };
   static final int[] PIN_HOLE = { 0x0A, 0x06, 0x0E };

   /**
    * Glass rows run from TOP to BOT-1, that is 16 to 107, or 92 rows; the glass is BW wide around
    * CX=20, covering columns 15 to 24.
    */
   static final int W = 40, H = 124, CX = W / 2, BW = 10, TOP = 16, BOT = TOP + 92;
   /**
    * emit shifts the canvas left by this much, so canvas column 9 lands on screenX and the 40-wide
    * canvas shows a 22-wide panel.
    */
   static final int PANEL_X0 = 9;
   /** Size of the panel on screen. */
   public static final int WIDTH = W - 2 * PANEL_X0, HEIGHT = BOT - TOP; // 22, 92
   /**
    * Tremble amplitude in GUI pixels at a full level; the two frequencies multiply t inside the
    * horizontal and vertical sines.
    */
   public static final float TREMBLE_MAX = 1.6f;
   public static final float TREMBLE_FAST = 1.7f, TREMBLE_SLOW = 0.9f;

   /** Seconds of slide-in / slide-out. */
   public static final float APPEAR_SECONDS = 0.30f;
   /** Gap between the panel's left edge and the letters. */
   public static final int LABEL_GAP = 3;
   /** Vertical advance per label letter. */
   public static final int LETTER = 9;
   /** Label text colour (ARGB). */
   public static final int LINING = 0xFFE7A6B8;

   /** 0..1 slide-in progress: rises while the meter is known, falls otherwise. */
   private static float appear;
   /**
    * Zero means there is no previous frame, so the next draw uses dt = 0.
    */
   private static long lastNanos;
   /** -1 when idle; otherwise the stage transition being animated. */
   private static int animTo = -1, animFrom;
   /**
    * Time value taken at transform and subtracted from t in draw, so durations are in the same
    * units as t.
    */
   private static double animStart;

   /**
    * Packed ARGB, indexed y*W+x; frame zeroes it before each paint, and emit skips alpha-0 runs.
    */
   private static final int[] PX = new int[W * H];
   /**
    * Reseeded each frame from the whole part of t, so spark positions and rim flicker stay fixed
    * within one whole unit of t and change at the next.
    */
   private static final Random RNG = new Random();
   /**
    * Scratch colour reused for every mass pixel; put reads it at once, so overwriting it on the
    * next pixel is harmless.
    */
   private static final int[] MASS = new int[3];

   private MeterBar() {
   }

   /**
    * After this, the next draw snaps shown to the real level, starts with dt = 0 and slides the
    * meter in from appear = 0.
    */
   static void forget() {
      appear = 0;
      lastNanos = 0;
      animTo = -1;
      shown = -1;
   }

   /**
    * Displayed level, eased exponentially toward the real one each frame.
    * Negative until the first draw, which snaps to the real level.
    */
   private static float shown = -1;

   /**
    * Only records the transition; draw derives every phase from elapsed time, so nothing else has
    * to advance it. Ignored while f_91073_ is null.
    */
   static void transform(int toStage, int fromStage) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ == null)
         return;
      animTo = toStage;
      animFrom = fromStage;
      animStart = mc.f_91073_.m_46467_();
   }

   /**
    * Skips the frame while f_91074_ or f_91073_ is null or f_91080_ is set; t adds the partial
    * tick so animations move smoothly between whole steps.
    */
   @SubscribeEvent
   public static void onHud(RenderGuiEvent.Post event) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null)
         return;
      draw(event.getGuiGraphics(), event.getWindow().m_85445_(),
            event.getWindow().m_85446_(),
            (double) mc.f_91073_.m_46467_() + event.getPartialTick());
   }

   static void draw(GuiGraphics g, int guiW, int guiH, double t) {
      Minecraft mc = Minecraft.m_91087_();
      // real frame time, capped so a stall doesn't jump the animations
      long now = System.nanoTime();
      // Wall-clock seconds since the last draw; zero on the first frame after forget.
      float dt = lastNanos == 0 ? 0 : Mth.m_14036_((now - lastNanos) / 1e9f, 0f, 0.1f);
      lastNanos = now;
      // slide in while the meter is known, out otherwise
      appear = Mth.m_14036_(appear + (ClientMeter.known() ? dt : -dt) / APPEAR_SECONDS, 0f, 1f);
      // appear has already been updated, so the fade keeps running even on frames where the meter
      // is hidden. With APPEAR_SECONDS 0.30 at 60 frames a second, appear changes by about 0.056
      // per frame and takes 18 frames to go from 0 to 1.
      if (appear <= 0 || mc.f_91066_.f_92062_ || SideBars.hidden())
         return;
      // screen x of the right edge of this bar's side bar slot
      int right = SideBars.right(SIDE_BAR, guiW);
      // far negative: no slot for this bar
      if (right < -1000)
         return;
      float target = (float) Mth.m_14008_(ClientMeter.level, 0, Meter.CAP);
      // Exponential ease: each frame closes a fraction 1 - exp(-6*dt) of the gap, about 9.5% at dt
      // = 1/60, so the speed does not depend on frame rate. A negative shown snaps straight to
      // target.
      shown = shown < 0 ? target : shown + (target - shown) * (1 - (float) Math.exp(-6 * dt));
      double lv = shown;
      // 0..1 share of the 700 scale, used to scale the tremble.
      float levelShare = shown / 700.0F;
      // slide toward the nearer screen edge as appear falls, easing quadratically
      float p = 1 - appear;
      // Quadratic slide: at appear 0.5, p is 0.25 and the panel sits round(0.0625*40) = 3 pixels
      // out; at appear 0 it sits the full W of 40 out.
      int slide = Math.round(p * p * W);
      // screenX is the panel's left edge; the slot gives the right edge. Slots on the left half
      // slide left, the rest slide right.
      int screenX = right - WIDTH + (right < guiW / 2 ? -slide : slide);
      // Vertically centred: the panel top is 46 above the middle of the GUI.
      int screenY = guiH / 2 - HEIGHT / 2;
      // Fixes this frame's fade so the deferred fill lambda and the label use one value.
      float held = appear;

      // stage transition: hands grip the next pin while the cocoon wraps,
      // then it unwraps over the new stage. Time-derived, so a skipped tick
      // cannot strand the cocoon.
      int stage = ClientMeter.stage;
      // pending is a stage number and STAGE_AT is indexed from zero, so pending 2 makes the hands
      // grip STAGE_AT[1]; pending below 1 means no grip.
      int grip = ClientMeter.pending >= 1 ? ClientMeter.pending - 1 : -1;
      double cocoon = 0;
      if (animTo >= 0) {
         double e = t - animStart;
         // With 6 + 20 + 15 the cocoon is closed for 41 units and gone after 55. For example, e =
         // 10 shows the old stage with cocoon (10-6)/20 = 0.2; e = 30 gives cocoon 1 for the
         // pulse; e = 48 shows the new stage with cocoon 1 - 7/14 = 0.5. A negative e, when t
         // falls behind animStart, also ends the animation.
         int closed = T_GRIP + T_WRAP + T_PULSE;
         if (e < 0 || e >= closed + T_UNWRAP)
            animTo = -1;
         else if (e < closed) {
            stage = animFrom;
            grip = animTo - 1;
            cocoon = e < T_GRIP ? 0 : Math.min(1, (e - T_GRIP) / T_WRAP);
         } else {
            stage = animTo;
            grip = -1;
            cocoon = Math.max(0, 1 - (e - closed) / T_UNWRAP);
         }
      }

      // The seed is the floor of t, so the random parts stay steady between whole steps.
      frame(lv, t, stage, grip, cocoon, (long) Math.floor(t));
      // trembling grows with the level, with a floor while a devotion is urgent
      float amp = TREMBLE_MAX * levelShare;
      // Urgency raises the amplitude to at least 0.96 pixels.
      if (ClientDevotion.urgent())
         amp = Math.max(amp, TREMBLE_MAX * 0.6f);
      // Offsets are rounded to whole pixels so run edges stay on the pixel grid; the vertical sway
      // is half the amplitude and slower.
      int dx = (int) Math.round(Math.sin(t * TREMBLE_FAST) * amp);
      int dy = (int) Math.round(Math.sin(t * TREMBLE_SLOW) * amp * 0.5);

      // Needed so the partial alpha from put and from the fade blends in both the fills and the
      // text.
      RenderSystem.enableBlend();
      // pixel runs are drawn as fills inside a managed draw
      g.m_286007_(() -> emit(g, screenX - PANEL_X0 + dx, screenY - TOP + dy, held));

      // label, one letter per line, right-aligned against the panel
      String label = Component.m_237115_("reauthsloth.hud.madness").getString();
      // Centres the column of letters: a 7-letter label is 63 tall and starts (92-63)/2 = 14
      // pixels below the panel top.
      int labelY = screenY + (HEIGHT - label.length() * LETTER) / 2;
      for (int i = 0; i < label.length(); i++) {
         String ch = String.valueOf(label.charAt(i));
         // Each letter is placed by its own width, so narrow and wide letters all end LABEL_GAP
         // left of the panel.
         int cx = screenX - LABEL_GAP - mc.f_91062_.m_92895_(ch);
         g.m_280056_(mc.f_91062_, ch, cx, labelY + i * LETTER, alpha(LINING, held), false);
      }
      RenderSystem.disableBlend();
   }

   /**
    * Run-length output: each stretch of identical packed ARGB in a row becomes one fill. Alpha is
    * part of the comparison, so two pixels of the same colour but different coverage start
    * separate runs, and alpha-0 runs are skipped.
    */
   private static void emit(GuiGraphics g, int ox, int oy, float held) {
      for (int y = 0; y < H; y++) {
         int row = y * W;
         for (int x = 0; x < W;) {
            int c = PX[row + x];
            int x2 = x + 1;
            while (x2 < W && PX[row + x2] == c)
               x2++;
            if (c >>> 24 != 0)
               g.m_280509_(ox + x, oy + y, ox + x2, oy + y + 1, alpha(c, held));
            x = x2;
         }
      }
   }

   /** Render only THE meter into the pixel buffer. */
   static void frame(double lv, double t, int stage, int grip, double cocoon, long seed) {
      // Clearing first is required because put composites over whatever PX already holds.
      Arrays.fill(PX, 0);
      Random rng = RNG;
      rng.setSeed(seed * 7919 + (long) t);
      // Keeps the arm tips at or below canvas row 18, the row yOf gives for a level of 700.
      double surf = Math.max(yOf(lv), TOP + 2);
      // The back strands go first so the glass and mass painted next cover them.
      arms(surf, t, false, Double.NaN);
      body(lv, t);
      // Pin i shows as energised once the stage is above i.
      for (int i = 0; i < Meter.STAGE_AT.length; i++)
         pin(yOf(Meter.STAGE_AT[i]), stage > i, t, rng);
      // The front pass comes after the pins so the strands and gripping hands lie on top of them.
      arms(surf, t, true, grip < 0 ? Double.NaN : yOf(Meter.STAGE_AT[grip]));
      // four hands clamping the glass near its ends, mirrored left/right,
      // with a small bob
      for (int y : new int[] { TOP + 1, BOT - 12 })
         for (int s : new int[] { -1, 1 })
            handGrip(y, s, t);
      // cocoon wrap during a stage transition
      cocoon(cocoon, t);
   }

   /** Canvas y of a level; the four segments between stage marks get equal height. */
   static double yOf(double level) {
      double[] s = Meter.STAGE_AT;
      // Breakpoints 0, three stage marks and 700; STAGE_AT must hold at least three ascending
      // values, since s[2] is read.
      double[] bps = { 0, s[0], s[1], s[2], Meter.CAP };
      double frac = 0; // fraction of the way up, each segment a quarter
      for (int i = 0; i < 4; i++)
         if (level <= bps[i + 1] || i == 3) {
            frac = (i + (Math.min(level, Meter.CAP) - bps[i]) / (bps[i + 1] - bps[i])) / 4;
            break;
         }
      // frac 0 maps to row 106, frac 1 to row 18, and a level exactly at STAGE_AT[1] gives frac
      // 0.5 and row 62.
      return (BOT - 2) - 88 * frac;
   }

   /** Nearest integer, ties to even. */
   private static int round(double v) {
      return (int) Math.rint(v);
   }

   /**
    * Straight-alpha source-over. The new alpha is cov + oa*(1 - cov/255), and each channel is the
    * average of the two colours weighted by their alpha. Coordinates off the canvas are dropped.
    * For example, cov 170 over an empty pixel gives alpha 170 in colour c, and over an opaque
    * pixel gives 170 + 255*85/255 = 255.
    */
   static void put(double fx, double fy, int[] c, int cov) {
      int x = round(fx), y = round(fy);
      if (x < 0 || x >= W || y < 0 || y >= H)
         return;
      int idx = y * W + x, d = PX[idx];
      int oldA = d >>> 24, oldR = (d >> 16) & 0xFF, oldG = (d >> 8) & 0xFF, oldB = d & 0xFF;
      double s = cov / 255.0, no = cov + oldA * (1 - s);
      // no is zero only when both alphas are zero, and returning here avoids dividing by zero.
      if (no == 0)
         return;
      int newR = round((c[0] * cov + oldR * oldA * (1 - s)) / no);
      int newG = round((c[1] * cov + oldG * oldA * (1 - s)) / no);
      int newB = round((c[2] * cov + oldB * oldA * (1 - s)) / no);
      PX[idx] = (round(no) << 24) | (newR << 16) | (newG << 8) | newB;
   }

   static void put(double x, double y, int[] c) {
      put(x, y, c, 255);
   }

   /** The glass tube and the mass filling it up to the level. */
   static void body(double level, double t) {
      // x0 = 15 and x1 = 25.
      int x0 = CX - BW / 2, x1 = x0 + BW; // glass, x0..x1-1
      // glass shell with the corner pixels left out
      for (int y = TOP; y < BOT; y++)
         for (int x = x0; x < x1; x++) {
            // Leaving out the four corners gives the shell its rounded look.
            boolean ex = x == x0 || x == x1 - 1, ey = y == TOP || y == BOT - 1;
            if (ex && ey)
               continue;
            if (ex || ey)
               put(x, y, GLASS_RIM);
            else
               put(x, y, GLASS, GLASS_A);
         }
      // the mass: per-column heave, a bright waterline, a top-to-bottom
      // gradient and drifting dark specks
      double surf = yOf(level);
      // Only the interior columns 16 to 23 get mass, leaving the rim visible.
      for (int x = x0 + 1; x < x1 - 1; x++) {
         // Two slow sines per column give a surface offset of at most about 1.3 pixels.
         double heave = Math.sin(t * 0.25 + x * 1.3) * 0.8 + Math.sin(t * 0.11 - x * 0.7) * 0.5;
         // Fills from row 106 upward and stops at the first row above the heaved surface.
         for (int y = BOT - 2; y > TOP; y--) {
            if (y < surf + heave)
               break;
            // Gradient factor: 0 at TOP, about 0.98 at the bottom mass row (90/92).
            double k = (y - TOP) / 92.0;
            int[] c = MASS;
            for (int i = 0; i < 3; i++)
               c[i] = round(MASS_TOP[i] * (1 - k) + MASS_BOT[i] * k);
            // About one cell in 23 becomes a dark speck; the t term shifts the pattern, so the
            // specks drift.
            if (((x * 7 + (int) (y + t * 0.3) * 13) % 23) == 0)
               c = HAND;
            put(x, y, c);
         }
         // ceil of the heaved surface is the topmost filled row, so the waterline recolours it; it
         // is skipped when the tube is empty down at the rim.
         int top = (int) Math.ceil(surf + heave);
         if (top < BOT - 1)
            put(x, top, V90);
      }
   }

   /**
    * Pin half-width and half-height in pixels.
    */
   private static final int R = 9, H_DOT = 3;

   /** Pin silhouette: a lens 18 pixels wide and 7 tall, centred on y=0. */
   private static final boolean[][] PIN_SHAPE = new boolean[R * 2][H_DOT * 2 + 1];
   static {
      // Samples an ellipse at each column centre: the middle column has hh of about 2.6, so rows
      // -2 to 2 are inside; the outermost column, u = -0.944, has hh of about 0.86, so only row 0
      // is inside.
      for (int dx = -R; dx < R; dx++) {
         double u = (dx + 0.5) / R;
         double hh = 2.6 * Math.sqrt(Math.max(0, 1 - u * u));
         for (int dy = -H_DOT; dy <= H_DOT; dy++)
            PIN_SHAPE[dx + R][dy + H_DOT] = Math.abs(dy) <= hh - 0.35;
      }
   }

   private static boolean inPin(int dx, int dy) {
      // The bounds check makes cells outside the array read as empty, which turns the outermost
      // lens cells into edges.
      return dx >= -R && dx < R && dy >= -H_DOT && dy <= H_DOT && PIN_SHAPE[dx + R][dy + H_DOT];
   }

   /**
    * A stage pin: plain stone while the stage is not reached, a violet
    * energised rim with sparks once it is.
    */
   static void pin(double y, boolean energy, double t, Random rng) {
      for (int dx = -R; dx < R; dx++)
         for (int dy = -H_DOT; dy <= H_DOT; dy++) {
            if (!inPin(dx, dy))
               continue;
            int x = CX + dx, yy = round(y) + dy;
            // two holes through the middle row
            if (dy == 0 && (dx == -4 || dx == -3 || dx == 3 || dx == 2)) {
               put(x, yy, PIN_HOLE);
               continue;
            }
            // A cell is an edge when any of its four neighbours lies outside the lens.
            boolean edge = !inPin(dx + 1, dy) || !inPin(dx - 1, dy) || !inPin(dx, dy + 1) || !inPin(dx, dy - 1);
            if (!energy) {
               // stone: dark outline, light upper half, dark lower half
               put(x, yy, edge ? PIN_LINE : dy > 0 ? PIN_DARK : PIN_LIGHT);
               continue;
            }
            // energy: a flickering violet rim around a dark inside
            if (edge) {
               // thrash ranges from -1 to 1.8; above 0.9 is brightest, above 0.1 middle, else the
               // dimmest violet.
               double thrash = Math.sin(t * 0.9 + dx * 2.1 + dy * 3.3) + rng.nextDouble() * 0.8;
               put(x, yy, thrash > 0.9 ? V99 : thrash > 0.1 ? V90 : V50);
            } else {
               // dark body with a slowly moving violet fleck pattern
               put(x, yy, Math.floorMod(dx + dy + (int) (t * 0.5), 5) != 0 ? HAND : V10);
            }
         }
      if (!energy)
         return;
      // short sparks off the top or bottom edge, fading as they go
      for (int n = 0; n < 4; n++) {
         // Sparks start in columns 12 to 27, three rows above or below the pin's rounded centre
         // row.
         int x = CX - R + 1 + rng.nextInt(R * 2 - 2), yy0 = round(y) + (rng.nextBoolean() ? -H_DOT : H_DOT);
         // dir points away from the pin; the spark is 2 to 4 pixels long.
         int sx = x, sy = yy0, dir = sy < y ? -1 : 1, len = 2 + rng.nextInt(3);
         for (int k = 0; k < len; k++) {
            // Coverage drops by 50 per step (230, 180, 130, 80) while the spark wanders sideways
            // by -1..1.
            put(sx, sy, k == 0 ? V_HOT : V99, 230 - k * 50);
            sx += rng.nextInt(3) - 1;
            sy += dir;
         }
      }
   }

   /**
    * Phase lengths in units of t: grip, wrap, closed pulse, unwrap; draw sums them into the
    * schedule.
    */
   static final int T_GRIP = 6, T_WRAP = 20, T_PULSE = 15, T_UNWRAP = 14;

   /** Hand gripping the glass edge ('#' skin, '+' highlight, '.' empty). */
   static final String[] GRIP_HAND = {
         "..##...",
         ".####+.",
         ".###...",
         ".#####+",
         ".###...",
         ".#####+",
         ".###...",
         ".####+.",
         "..##...",
         "..##...",
         "..#....",
   };

   /** Open hand, three fingers up. */
   static final String[] OPEN_HAND = {
         "#.#.#",
         "#.#.#",
         "#####",
         ".###+",
         ".###.",
         "..#..",
   };

   /** Open hand with the fingers pointing down. **/
   static final String[] OPEN_HAND_DOWN = reversed(OPEN_HAND);

   /** Hand closed around a pin. **/
   static final String[] PIN_GRIP = {
         "#.#.#",
         "#.#.#",
         "#.#.#",
         "#.#.#",
         "#####",
         ".###.",
         ".###.",
         "..#..",
   };

   /**
    * Any character other than '.' is drawn, '+' in HAND_HI and everything else in HAND; flip
    * mirrors around x by drawing column dx at x - dx.
    */
   static void sprite(String[] rows, int x, int y, boolean flip) {
      for (int dy = 0; dy < rows.length; dy++) {
         String row = rows[dy];
         for (int dx = 0; dx < row.length(); dx++) {
            char ch = row.charAt(dx);
            if (ch != '.')
               put(flip ? x - dx : x + dx, y + dy, ch == '+' ? HAND_HI : HAND);
         }
      }
   }

   /** Hand on the glass wall — mirrored for the right side. */
   static void handGrip(int y, int side, double t) {
      // Wall column 15 on the left, 24 on the right.
      int x = side < 0 ? CX - BW / 2 : CX + BW / 2 - 1;
      double bob = Math.sin(t * 0.3 + y) * 0.5; // small bob
      int py = y + round(bob);
      // sprite starts three pixels outside the wall
      sprite(GRIP_HAND, x - 3 * (side < 0 ? 1 : -1), py, side > 0);
   }

   /** Draws a sprite in HAND with a one-pixel outline in the given colour. **/
   static void outlined(String[] rows, int x, int y, int[] line) {
      // The outline goes only on empty neighbours of filled cells, and the fill only on filled
      // cells, so the two passes never cover the same pixel. An empty cell next to several filled
      // cells gets the outline colour more than once at full coverage, which leaves it unchanged.
      for (int dy = 0; dy < rows.length; dy++)
         for (int dx = 0; dx < rows[dy].length(); dx++) {
            if (rows[dy].charAt(dx) == '.')
               continue;
            if (!cell(rows, dx + 1, dy))
               put(x + dx + 1, y + dy, line);
            if (!cell(rows, dx - 1, dy))
               put(x + dx - 1, y + dy, line);
            if (!cell(rows, dx, dy + 1))
               put(x + dx, y + dy + 1, line);
            if (!cell(rows, dx, dy - 1))
               put(x + dx, y + dy - 1, line);
         }
      for (int dy = 0; dy < rows.length; dy++)
         for (int dx = 0; dx < rows[dy].length(); dx++)
            if (rows[dy].charAt(dx) != '.')
               put(x + dx, y + dy, HAND);
   }

   /**
    * Out-of-range cells count as empty, so cells on the sprite border get an outline.
    */
   private static boolean cell(String[] rows, int dx, int dy) {
      return dy >= 0 && dy < rows.length && dx >= 0 && dx < rows[dy].length() && rows[dy].charAt(dx) != '.';
   }

   /**
    * Two arms spiralling up around the glass from below it, ending in open
    * hands at the level, or both gripping a pin.
    */
   static void arms(double surf, double t, boolean front, double grip) {
      // sway is the helix radius in pixels and f the turn in radians per row.
      double sway = 7.5, f = 0.16;
      boolean gripping = !Double.isNaN(grip);
      for (int i = 0; i < 2; i++) {
         double phase = i * Math.PI;
         // The strand runs from row 111, below the glass, up to 3 rows under the surface, or to 6
         // rows under the gripped pin. The 0.34 step makes points overlap after rounding, so the
         // strand has no gaps.
         double yLo = gripping ? grip + H_DOT * 2 : surf + H_DOT, yHi = BOT + 3, step = 0.34; // from below the glass up
         for (double y = yHi; y >= yLo; y -= step) {
            // The two strands are half a turn apart and rotate slowly with t.
            double a = phase + (BOT + 0 - y) * f + t * 0.04;
            double x = CX + sway * Math.sin(a);
            // the back pass draws the part of the strand behind the glass,
            // the front pass the rest
            if ((Math.cos(a) > 0) != front)
               continue;
            // Sign of the side the strand is on, so the violet edge always faces outward.
            double out = Math.sin(a) > 0 ? 1 : -1; // toward the rim
            // three pixels wide: violet outer edge, dark core, inner edge
            put(x + out, y, front ? V50 : V10);
            put(x, y, HAND);
            put(x - out, y, front ? HAND_HI : HAND);
         }
         // hand at the end of the strand
         double tip = BOT - surf - H_DOT;
         double a = phase + tip * f + t * 0.04;
         double hx = CX + sway * Math.sin(a);
         // The open hand is drawn only in the pass where its end of the strand is visible. When
         // gripping, both hands are drawn in the front pass: the 5-wide sprites span CX-9..CX-5
         // and CX+4..CX+8, over both pin ends, from 3 rows above the pin.
         if (!gripping) {
            if ((Math.cos(a) > 0) == front)
               outlined(OPEN_HAND, round(hx) - 2, round(surf) - 3, V50);
         } else if (front) {
            // both hands close around the gripped pin
            outlined(PIN_GRIP, CX + (i == 0 ? -R : R - 5), round(grip) - 3, V90);
         }
      }
   }

   /**
    * Cocoon around the glass during a stage transition: spiral strands grow
    * in from both ends with open hands leading them, then swell into a pod
    * that breathes and pulses.
    */
   static void cocoon(double prog, double t) {
      if (prog <= 0)
         return;
      // For the first 75% of prog the strands grow; for the rest charge rises linearly, so prog
      // 0.875 gives charge 0.5.
      double f = 0.11, band = 0.75;
      int yTop = 9, yBot = 115;
      double charge = Math.max(0, (prog - band) / (1 - band));
      // Swells by up to 7% only once the cocoon is fully closed.
      double grow = 1 + (prog >= 1 ? 0.07 * Math.sin(t * 0.3) : 0); // breathing pulse
      double sweep = 0.5 + 0.5 * Math.sin(t * 0.3); // pulse phase
      // strands grow in from both ends until they meet
      double prog01 = Math.min(1, prog / band);
      // At prog01 = 1 the fronts have crossed (frontTop 115, frontBot 9), so every row is lit from
      // both ends.
      double frontTop = yTop + prog01 * (yBot - yTop);
      double frontBot = yBot - prog01 * (yBot - yTop);
      for (int y = yTop; y <= yBot; y++) {
         double u = (double) (y - yTop) / (yBot - yTop);
         // Pod profile, 0 at the ends and 10 in the middle; radius blends from a 6.5 tube to the pod
         // with charge, for example 3.25 + 5 = 8.25 at mid-height with charge 0.5.
         double pod = 10 * Math.pow(Math.sin(Math.PI * u), 0.45);
         double radius = (6.5 * (1 - charge) + pod * charge) * grow;
         // Near the ends a highly charged pod narrows below a pixel, so a one-pixel stem is drawn
         // instead.
         if (radius < 0.6) {
            put(CX, y, V50);
            continue;
         }
         boolean litTop = y <= frontTop, litBot = y >= frontBot;
         for (int x = (int) Math.floor(CX - radius); x <= (int) Math.ceil(CX + radius); x++) {
            if (Math.abs(x - CX) > radius)
               continue;
            // Treats x as the projection of a point on a cylinder of that radius, giving its angle on
            // the front face.
            double th = Math.asin(Math.max(-1, Math.min(1, (x - (double) CX) / radius)));
            // nearest spiral strand at this angle, from either end
            double best = Double.NaN;
            for (int side = 0; side < 2; side++) {
               if (side == 0 ? !litTop : !litBot)
                  continue;
               // Depth is counted from the strand's own end, so each end's spiral starts there.
               double depth = side == 0 ? y - yTop : yBot - y;
               for (int i = 0; i < 2; i++) {
                  // m is the angular distance to strand i, wrapped into -π..π; a cell counts only
                  // when it lies within band of a strand, and the closest strand wins.
                  double m = pyMod(th - (i * Math.PI + depth * f + t * 0.02) + Math.PI, Math.PI * 2) - Math.PI;
                  if (Math.abs(m) < band && (Double.isNaN(best) || Math.abs(m) < Math.abs(best)))
                     best = m;
               }
            }
            // Cells within 0.8 of the silhouette form the outline.
            boolean boundary = Math.abs(x - CX) >= radius - 0.8;
            if (!Double.isNaN(best)) {
               // Cells near a strand's angular edge (|m| above 0.45) or on the silhouette take the
               // bright strand colour.
               boolean tendril = Math.abs(best) > band - 0.3 || boundary;
               if (tendril) {
                  // strand edges, with hot sparks while the full cocoon pulses
                  boolean armed = prog >= 1 && sweep > 0.75 && ((x * 3 + y) % 5) == 0;
                  // While closed, cells on every fifth diagonal flash V_HOT when sweep is above
                  // 0.75, and the rest dim to V50 when sweep is 0.25 or below.
                  put(x, y, armed ? V_HOT : prog < 1 || sweep > 0.25 ? V90 : V50);
               } else {
                  // Shaded by which side of the strand centre the cell lies on.
                  put(x, y, best < -band * 0.4 ? HAND_HI : HAND); // flat hatching, depth-lit
               }
            } else if (charge > 0) {
               // Cells between strands fill in as the pod charges, fully opaque at charge 1.
               put(x, y, boundary ? V10 : HAND, round(255 * charge));
            }
         }
      }
      // open hands leading the strands while they grow
      if (prog < band) {
         for (int side = 0; side < 2; side++) {
            double y = side == 0 ? frontTop : frontBot;
            double depth = side == 0 ? frontTop - yTop : yBot - frontBot;
            for (int i = 0; i < 2; i++) {
               // same spiral as the strands above
               double a = i * Math.PI + depth * f + t * 0.02;
               if (Math.cos(a) <= 0)
                  continue; // front side only
               int cx = round(CX + 6.5 * Math.sin(a));
               // The top hand points down and starts at its front row; the 6-row bottom hand is
               // raised 5 rows so it ends on its front row.
               outlined(side == 0 ? OPEN_HAND_DOWN : OPEN_HAND, cx - 2, round(y) - (side == 0 ? 0 : 5),
                     V90);
            }
         }
      }
      if (charge > 0) {
         // thin tails below and above the pod
         for (int i = 1; i < 6; i++) {
            // Tails sway slightly and fade in with charge.
            int x = CX + round(Math.sin(t * 0.15 + i) * 0.8);
            put(x, yBot + i, V50, round(220 * charge));
         }
         for (int i = 1; i < 4; i++) {
            int x = CX + round(Math.sin(t * 0.15 - i) * 0.6);
            put(x, yTop - i, V50, round(200 * charge));
         }
      }
   }

   /**
    * Unlike %, always returns a value in 0..m, so a negative angle wraps to the top of the range.
    */
   private static double pyMod(double a, double m) {
      double r = a % m;
      return r < 0 ? r + m : r;
   }

   /** Copy with the rows in reverse order. **/
   private static String[] reversed(String[] rows) {
      // The new array holds the same row strings in reverse order, which flips the sprite
      // vertically.
      String[] r = new String[rows.length];
      for (int i = 0; i < rows.length; i++)
         r[i] = rows[rows.length - 1 - i];
      return r;
   }

   /** Scales a colour's alpha by the meter's fade. **/
   private static int alpha(int argb, float held) {
      // Only the alpha byte is scaled: an alpha of 255 at held 0.5 becomes round(127.5) = 128,
      // with RGB unchanged.
      return (Math.round((argb >>> 24) * Mth.m_14036_(held, 0, 1)) << 24) | (argb & 0xFFFFFF);
   }
}
