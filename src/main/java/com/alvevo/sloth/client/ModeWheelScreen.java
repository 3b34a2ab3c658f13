/*
 * Draws a hand-shaped mode picker, where each digit stands for one mode id in MODES, and turns
 * clicks on a digit into SlothNetwork inputs. Each frame, m_88315_ finds the digit under the
 * cursor with fingerAt, eases the per-digit lift toward it, then paints the fingers, palm, thumb,
 * name plates and hint lines. Geometry runs from Digit records in model units through bone(),
 * which combines the staggered opening() animation and the lift, then through sx/sy to screen
 * pixels. All shapes end up as quads emitted by quad(). The fields hovered, lift, lastFrame and
 * the opened timestamp are shared between hit testing, painting and clicks.
 */
package com.alvevo.sloth.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.client.ClientMadness;
import com.alvevo.authcore.client.ClientSlots;
import com.alvevo.authcore.client.Keybinds;
import com.alvevo.sloth.SlothNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The mode menu, drawn as a hand: each digit is a mode. Hovering lifts a
 * digit and shows its name, left-click picks the mode, right-click sends the
 * mode's option input when it has one. A digit that is not offered is greyed
 * rather than removed.
 */
public class ModeWheelScreen extends Screen {

    /** Mode id per digit, in DIGITS order. */
    private static final int[] MODES = {SlothNetwork.MODE_BREAK, SlothNetwork.MODE_BUILD, SlothNetwork.MODE_GUARD,
            SlothNetwork.MODE_TOOLS, SlothNetwork.MODE_GATHER};
    /**
     * KEYS and BLURBS are parallel to MODES and DIGITS: entry i holds the name and hint keys for
     * digit i.
     */
    private static final String[] KEYS = {
            "reauthsloth.mode.break", "reauthsloth.mode.build",
            "reauthsloth.mode.guard", "reauthsloth.mode.tools", "reauthsloth.mode.gather"};
    private static final String[] BLURBS = {
            "reauthsloth.mode.break.hint", "reauthsloth.mode.build.hint",
            "reauthsloth.mode.guard.hint", "reauthsloth.mode.tools.hint", "reauthsloth.mode.gather.hint"};

    /**
     * Digit geometry in model units: base position, {@code spread} angle in
     * degrees, length and width. {@code joints} are the bone lengths from base
     * to tip as fractions of the whole.
     */
    private record Digit(float x, float z, float spread, float length, float width, float[] joints) {}

    /** The thumb first, then the four fingers. */
    private static final Digit[] DIGITS = {
            new Digit(2.6f, 0.2f, 40f, 9.6f, 2.6f, new float[]{0.34f, 0.36f, 0.30f}),
            new Digit(3.375f, 5.0f, 9f, 9.45f, 1.89f, new float[]{0.43f, 0.32f, 0.25f}),
            new Digit(1.17f, 5.3f, 1.5f, 9.9f, 2.07f, new float[]{0.43f, 0.32f, 0.25f}),
            new Digit(-1.17f, 5.15f, -5f, 8.55f, 1.94f, new float[]{0.43f, 0.32f, 0.25f}),
            new Digit(-3.375f, 4.8f, -12f, 7.65f, 1.53f, new float[]{0.43f, 0.32f, 0.25f})
    };

    // The palette, ARGB.
    private static final int HAND      = 0xF00C0A12;
    private static final int HAND_HI   = 0xF01A1526;
    private static final int EDGE      = 0xFF3B2350;
    private static final int LINING    = 0xFFE7A6B8;
    private static final int SEAM      = 0xFFB0242E;
    private static final int NAIL      = 0xF0262133;
    private static final int BLOOD     = 0xFFA3101C;
    private static final int SKIN      = 0xFFD6E2C6;
    private static final int DIM       = 0xFF857C92;

    /** Screen pixels per model unit. */
    private static final float S = 6.4f;
    /** Width factor for a digit's flesh and its hit area. */
    private static final float FULL = 1.15f;

    /** Digit under the cursor, or -1. */
    private int hovered = -1;
    /** Modes offered: every mode, or only mode 0 under a virtue authority. */
    private int[] shown = MODES;
    /**
     * All animation timing counts from this construction timestamp, and the dt computation divides
     * clock differences by 1000, treating them as milliseconds.
     */
    private final long opened = Util.m_137550_();

    // Keybind slot whose key closes the wheel: the one holding the works ability, the fifth on a
    // face with one strike and the sixth on a face with two.
    private static int worksSlot() {
        return ClientSlots.slots().stream().map(AuthNetwork.Slot::nameKey).toList()
                .indexOf("ability.reauthsloth.works");
    }

    /**
     * Zero means no frame has been drawn yet, so the first frame gets dt = 0 and the lift does not
     * jump.
     */
    private long lastFrame;
    /** 0..1 hover lift per digit, eased so fingers rise and settle. */
    private final float[] lift = new float[5];

    public ModeWheelScreen() {
        super(Component.m_237119_());
        Authority sin = ClientMadness.sin();
        // The authority is read once here, so the offered set stays fixed for the life of this
        // screen.
        if (sin != null && sin.isVirtue()) shown = new int[]{SlothNetwork.MODE_BREAK};
    }

    /**
     * Maps a mode id back to its digit index by linear search, for example mode 5 gives digit 3.
     * An unknown mode falls back to digit 0, the thumb.
     */
    private int indexOf(int mode) {
        for (int i = 0; i < MODES.length; i++) if (MODES[i] == mode) return i;
        return 0;
    }

    /**
     * A digit is live when some offered mode maps to it; with shown = {0} only the thumb is live.
     */
    private boolean live(int digit) {
        for (int m : shown) if (indexOf(m) == digit) return true;
        return false;
    }

    @Override public boolean m_7043_() { return false; }

    // Geometry -------------------------------------------------------------

    private float cx() { return this.f_96543_ / 2f; }
    /** Wrist sits below the centre. */
    private float cy() { return this.f_96544_ / 2f + 52f; }

    /**
     * Model x grows right and model z grows up the screen. A z of 2.25 lands exactly on cy(), and
     * z = -3.2 lands 5.45 × 6.4 ≈ 34.9 px below it.
     */
    private float sx(float x) { return cx() + x * S; }
    private float sy(float z) { return cy() - (z - 2.25f) * S; }

    /** Base and tip of digit {@code i} at the given opening, plus its unit direction and length. */
    private float[] bone(int i, float open) {
        Digit d = DIGITS[i];
        // Hover adds up to 3 degrees of spread and 7% of length, so a lifted finger fans out and
        // reaches slightly further.
        float a = (float) Math.toRadians(d.spread() + 3f * lift[i]);
        // Reach runs from 25% of the length when closed to 100% when fully open, and briefly
        // exceeds it while opening() overshoots. For example, the index finger at open 1 and lift
        // 0 reaches 9.45 × 6.4 = 60.48 px.
        float reach = d.length() * (0.25f + 0.75f * open) * (1f + 0.07f * lift[i]);

        float bx = sx(d.x()), by = sy(d.z());
        // +z is toward the fingertips; screen y grows downward.
        float ux = Mth.m_14031_(a);
        float uy = -Mth.m_14089_(a);
        // base, tip at base + u*reach, direction, length in pixels.
        return new float[]{bx, by, bx + ux * reach * S, by + uy * reach * S, ux, uy, reach * S};
    }

    /** Staggered open of digit {@code i}, thumb first, with a settling overshoot. */
    private float opening(int i, long now) {
        // Digit i starts 30 + 40·i ms after opening and takes 240 ms, so the thumb starts at 30 ms
        // and the last finger is done at 430 ms.
        float t = Mth.m_14036_((now - opened - 30 - i * 40) / 240f, 0f, 1f);
        float c1 = 1.3f, c3 = c1 + 1f;
        float u = t - 1f;
        // With c1 = 1.3 the curve is 0 at t = 0 and 1 at t = 1, and it rises above 1 in between.
        // For example, t = 0.8 gives 1 − 2.3·0.008 + 1.3·0.04 ≈ 1.034.
        return t <= 0f ? 0f : 1f + c3 * u * u * u + c1 * u * u; // easeOutBack
    }

    /**
     * Returns the nearest live digit within its margin, or -1. Digits that are not offered are
     * skipped, so they can never be hovered or clicked. On equal distances the strict comparison
     * keeps the lower index.
     */
    private int fingerAt(double mx, double my) {
        long now = Util.m_137550_();
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < DIGITS.length; i++) {
            if (!live(i)) continue;
            float[] b = bone(i, opening(i, now));
            // Hit test on the finger as a thick segment, extended a little past the tip.
            double d = distToSegment(mx, my, b[0], b[1], b[2] + b[4] * 14f, b[3] + b[5] * 14f);
            // The margin is the drawn half-width plus 7 px of slack. For the index finger that is
            // 1.89 × 6.4 × 0.5 × 1.15 + 7 ≈ 13.96 px.
            double margin = DIGITS[i].width() * S * 0.5 * FULL + 7.0;
            if (d < margin && d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    private static double distToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // Projects the point onto the segment and clamps the parameter to [0, 1], so the nearest
        // point is always on the segment. A near-zero-length segment measures to endpoint a.
        double t = len2 < 1e-6 ? 0 : Mth.m_14008_(((px - ax) * dx + (py - ay) * dy) / len2, 0, 1);
        double qx = ax + dx * t - px, qy = ay + dy * t - py;
        return Math.sqrt(qx * qx + qy * qy);
    }

    // Input ----------------------------------------------------------------

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The works slot's binding closes the wheel.
        int works = worksSlot();
        if (works >= 0 && Keybinds.SLOTS[works] != null
                && Keybinds.SLOTS[works].isActiveAndMatches(
                        InputConstants.m_84827_(keyCode, scanCode))) {
            // Returning true after closing keeps the key from also reaching the parent handler.
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Paint ----------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // dt is capped at 0.1 s, so after a stall the lift eases on instead of snapping to its
        // target.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Hover is recomputed from the live animated geometry every frame, so it follows fingers
        // as they open and lift.
        hovered = fingerAt(mouseX, mouseY);

        for (int i = 0; i < lift.length; i++) {
            float target = i == hovered ? 1f : 0f;
            // Exponential smoothing keeps the easing speed independent of frame rate. At 60 fps,
            // dt ≈ 0.0167 and each frame closes about 23% of the remaining gap.
            lift[i] += (target - lift[i]) * (1f - (float) Math.exp(-16f * dt));
        }

        // This global 160 ms fade is separate from the per-digit opening and scales every colour's
        // alpha.
        float appear = Mth.m_14036_((now - opened) / 160f, 0f, 1f);

        // Fingers under the palm, then the thumb over it.
        for (int i = DIGITS.length - 1; i >= 1; i--) drawFinger(gfx, i, now, appear);
        drawPalm(gfx, appear);
        drawFinger(gfx, 0, now, appear);

        // Name plates last so they sit over everything, on the lifted fingers.
        for (int i = 0; i < DIGITS.length; i++) namePlate(gfx, i, appear);

        if (hovered >= 0) {
            int mode = MODES[hovered];
            // Hint lines start 8 px below the wrist line, z = -3.2, and stack downward in steps of
            // 12 px.
            float y = sy(-3.2f) + 8f;
            gfx.m_280653_(this.f_96547_,
                    Component.m_237115_(BLURBS[hovered]), (int) cx(), (int) y, DIM);
            // This null check is the same one the right-click handler uses, so the option line
            // shows exactly when right-click sends something.
            String option = ClientModes.optionOf(mode);
            if (option != null) {
                gfx.m_280653_(this.f_96547_,
                        Component.m_237110_("reauthsloth.option.line",
                                Component.m_237115_(option)), (int) cx(), (int) y + 12, LINING);
            }
            if (mode == SlothNetwork.MODE_BREAK) {
                gfx.m_280653_(this.f_96547_,
                        Component.m_237115_("reauthsloth.tools.hint"), (int) cx(), (int) y + 24, LINING);
            }
        }

        // The parent screen is drawn last, so anything it renders sits above the hand.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * The palm: a polygon with rounded top corners, outlined, with knuckle
     * lines where the fingers leave it.
     */
    private void drawPalm(GuiGraphics gfx, float a) {
        // Outline points in model units, traced from the left wrist up over the top and down to
        // the right wrist, so the fill fan and the closed outline follow one loop.
        List<float[]> pts = new ArrayList<>();
        pts.add(new float[]{-3.1f, -3.2f});                  // wrist, left
        pts.add(new float[]{-3.6f, -1.4f});
        pts.add(new float[]{-4.5f, 0.6f});
        // Arc from 180° to 90° around (-3.4, 4.6) with radius 1.1, running from (-4.5, 4.6) up to
        // (-3.4, 5.7).
        roundCorner(pts, -3.4f, 4.6f, 1.1f, 180f, 90f);      // top-left corner
        pts.add(new float[]{-1.2f, 5.9f});
        pts.add(new float[]{1.2f, 6.0f});
        roundCorner(pts, 3.4f, 4.8f, 1.1f, 90f, 0f);         // top-right corner
        pts.add(new float[]{4.55f, 2.6f});
        pts.add(new float[]{4.2f, 0.4f});
        pts.add(new float[]{3.4f, -1.4f});
        pts.add(new float[]{3.1f, -3.2f});                   // wrist, right

        float[][] screen = new float[pts.size()][];
        for (int i = 0; i < pts.size(); i++) {
            screen[i] = new float[]{sx(pts.get(i)[0]), sy(pts.get(i)[1])};
        }
        // HAND goes to the edges and HAND_HI to the centroid, so the palm is lighter in its
        // middle.
        fill(gfx, screen, alpha(HAND, a), alpha(HAND_HI, a));
        outline(gfx, screen, alpha(EDGE, a), true);

        // Knuckle lines where the fingers leave the hand.
        for (int i = 1; i < DIGITS.length; i++) {
            float kx = sx(DIGITS[i].x()), ky = sy(DIGITS[i].z() - 0.5f);
            float w = DIGITS[i].width() * S * 0.35f;
            line(gfx, kx - w, ky, kx + w, ky, 1f, alpha(EDGE, a * 0.8f));
        }
    }

    /** Append five points of an arc from {@code fromDeg} to {@code toDeg} around (cx,cz). */
    private static void roundCorner(List<float[]> pts, float cx, float cz, float r,
                                     float fromDeg, float toDeg) {
        // k runs 0 through 4 inclusive, so both arc ends are added. Angles are measured with z up,
        // so 90° is the top of the arc.
        for (int k = 0; k <= 4; k++) {
            double t = Math.toRadians(fromDeg + (toDeg - fromDeg) * k / 4.0);
            pts.add(new float[]{cx + (float) Math.cos(t) * r, cz + (float) Math.sin(t) * r});
        }
    }

    private void drawFinger(GuiGraphics gfx, int i, long now, float appear) {
        Digit d = DIGITS[i];
        float open = opening(i, now);
        // Before its staggered start a digit is not drawn at all, neither greyed nor outlined.
        if (open <= 0f) return; // not opened yet

        boolean isLive = live(i);
        // A digit that is not offered never shows as on, whatever ClientModes reports.
        boolean on = isLive && ClientModes.isOn(MODES[i]);
        boolean over = i == hovered;
        float[] b = bone(i, open);
        // (nx, ny) is the direction turned a quarter turn, used to offset the sides of each bone.
        // total is the full length in pixels.
        float ux = b[4], uy = b[5], nx = -uy, ny = ux, total = b[6];

        // Half-width at the base, tapering to 78% at the tip. For the index finger that is about
        // 6.96 px down to 5.42 px.
        float w0 = d.width() * S * 0.5f * FULL;
        float w1 = w0 * 0.78f;

        // A finger that is not offered is greyed, not removed.
        float fade = appear * (isLive ? 1f : 0.45f);
        int body = alpha(over ? HAND_HI : HAND, fade);
        int edge = alpha(over ? LINING : EDGE, fade * (over ? 0.9f : 1f));

        float from = 0;
        float[] joints = d.joints();
        for (int k = 0; k < joints.length; k++) {
            // Each digit's joint fractions sum to 1, so the last bone ends exactly at the tip. For
            // the thumb, 0.34 + 0.36 + 0.30 = 1.
            float to = from + joints[k] * total;
            // wa and wb are the half-widths at the two ends of this bone, taken from each end's
            // fraction of the total length between w0 and w1.
            float wa = Mth.m_14179_(from / total, w0, w1);
            float wb = Mth.m_14179_(to / total, w0, w1);
            boolean last = k == joints.length - 1;

            // Bones past the first start a little beyond the joint, leaving a small gap.
            float gap = k == 0 ? 0f : 0.6f;
            // Inner bones are four-corner trapezoids: near side, far side, far other side, near
            // other side. The tip bone gets a rounded cap from tipShape.
            float[][] piece = last
                    ? tipShape(b[0], b[1], ux, uy, nx, ny, from + gap, to, wa, wb)
                    : new float[][]{
                    {b[0] + ux*(from + gap) + nx*wa, b[1] + uy*(from + gap) + ny*wa},
                    {b[0] + ux*to + nx*wb, b[1] + uy*to + ny*wb},
                    {b[0] + ux*to - nx*wb, b[1] + uy*to - ny*wb},
                    {b[0] + ux*(from + gap) - nx*wa, b[1] + uy*(from + gap) - ny*wa}
            };

            fill(gfx, piece, body, body);
            if (i == 0 && k == 0) {
                // The thumb's base bone is only edged along the outer part of its sides.
                float out = from + (to - from) * 0.55f;
                // piece[1] and piece[2] are the far corners. This indexing holds because the
                // thumb's first bone is never its last, so piece is always the four-corner
                // trapezoid here.
                line(gfx, b[0] + ux*out + nx*wa, b[1] + uy*out + ny*wa,
                        piece[1][0], piece[1][1], 0.9f, edge);
                line(gfx, b[0] + ux*out - nx*wa, b[1] + uy*out - ny*wa,
                        piece[2][0], piece[2][1], 0.9f, edge);
            } else {
                // An open four-point outline draws both sides and the far end but leaves the near
                // end open, so consecutive bones read as joined.
                outline(gfx, piece, edge, last); // only the tip piece is closed
            }

            // Crease at every joint past the base.
            if (k > 0) {
                // The crease sits at the joint itself, before the gap, and spans 60% of the
                // half-width on each side.
                float cx = b[0] + ux * from, cy = b[1] + uy * from;
                line(gfx, cx + nx*wa*0.6f, cy + ny*wa*0.6f, cx - nx*wa*0.6f, cy - ny*wa*0.6f,
                        1f, alpha(EDGE, fade));
            }

            if (last) {
                // Nail near the tip; red when the mode is on.
                float nFrom = from + (to - from) * 0.35f;
                float nTo = to - wb * 0.25f;
                float nw = wb * 0.62f;
                float[][] nail = tipShape(b[0], b[1], ux, uy, nx, ny, nFrom, nTo, nw, nw);
                fill(gfx, nail, alpha(on ? BLOOD : NAIL, fade), alpha(on ? BLOOD : NAIL, fade));
                if (on) { // little drop hanging off the nail
                    // The drop starts 2 px before the nail, shifted to one side, and hangs 4 px
                    // back toward the base.
                    float dx = b[0] + ux*(nFrom - 2f) - nx*nw*0.3f;
                    float dy = b[1] + uy*(nFrom - 2f) - ny*nw*0.3f;
                    line(gfx, dx, dy, dx - ux*4f, dy - uy*4f, 1.2f, alpha(BLOOD, fade * 0.8f));
                }
            }
            from = to;
        }
    }

    private void namePlate(GuiGraphics gfx, int i, float appear) {
        // Faded by the same lift as the finger: the plate is part of the hover.
        float k = lift[i] * appear;
        // Near-zero lift skips all the plate drawing, so only the hovered digit and those still
        // settling show a plate.
        if (k < 0.02f) return;
        if (!live(i)) return; // a finger that is not offered carries no name
        float[] b = bone(i, opening(i, Util.m_137550_()));
        boolean on = ClientModes.isOn(MODES[i]);

        Component name = Component.m_237115_(KEYS[i]);
        // The extra 10 px reserves room for the drop icon, matching the tx += 10 shift below.
        int w = this.f_96547_.m_92852_(name) + (on ? 10 : 0);
        // The plate rides past the fingertip, and slides further out as the finger lifts.
        float out = 10f + 8f * k;
        float mx = b[2] + b[4] * out;
        float my = b[3] + b[5] * out;
        // The plate shifts along the finger's sideways direction by up to 0.9 of its half-width
        // plus 7. A finger pointing straight up stays centred, while one leaning right pushes its
        // plate further right, away from the neighbouring digits.
        float x0 = mx - w / 2f - 7f + b[4] * (w / 2f + 7f) * 0.9f;
        // uy is negative for fingers pointing up the screen, so the plate rises with the finger's
        // steepness.
        float y0 = my - 8f + b[5] * 6f;

        // Keep the plate on screen.
        x0 = Mth.m_14036_(x0, 4f, this.f_96543_ - w - 18);
        y0 = Mth.m_14036_(y0, 4f, this.f_96544_ - 20);
        float x1 = x0 + w + 14, y1 = y0 + 16;
        int top = alpha(0xFF4A2D63, k * 0.95f), bot = alpha(0xFF2A1838, k * 0.95f);

        // Three quads give the cut corners without a rounded-rect primitive.
        quad(gfx, x0+3, y0, x0+3, y1, x1-3, y1, x1-3, y0, top, bot, bot, top);
        quad(gfx, x0, y0+3, x0, y1-3, x0+3, y1, x0+3, y0, top, bot, bot, top);
        quad(gfx, x1-3, y0, x1-3, y1, x1, y1-3, x1, y0+3, top, bot, bot, top);
        float[][] rim = {{x0+3,y0},{x1-3,y0},{x1,y0+3},{x1,y1-3},{x1-3,y1},{x0+3,y1},{x0,y1-3},{x0,y0+3}};
        outline(gfx, rim, alpha(SEAM, k), true);
        line(gfx, x0+4, y0+2.2f, x1-4, y0+2.2f, 0.8f, alpha(LINING, k * 0.6f));

        float tx = x0 + 7;
        if (on) {
            // Four points around a vertical axis make a small drop shape, 4 px wide and 8 px tall,
            // coloured BLOOD.
            quad(gfx, tx+2, y0+4, tx, y0+9, tx+2, y0+12, tx+4, y0+9,
                    alpha(BLOOD, k), alpha(BLOOD, k), alpha(BLOOD, k), alpha(BLOOD, k));
            tx += 10;
        }
        gfx.m_280614_(this.f_96547_, name, (int) tx, (int) y0 + 4,
                alpha(on ? SKIN : 0xFFE9E1EE, k), false);
    }

    // Finger tip ------------------------------------------------------------

    /**
     * Outline of a bone that ends in a rounded cap: straight sides from
     * {@code from} to {@code capStart}, then a half circle of radius {@code wb}.
     */
    static float[][] tipShape(float bx, float by, float ux, float uy, float nx, float ny,
                              float from, float to, float wa, float wb) {
        // Points go up the +n side, around the cap and back down the −n side, giving 2 + 6 + 2 =
        // 10 points.
        float capStart = to - wb;
        List<float[]> pts = new ArrayList<>();
        pts.add(new float[]{bx + ux*from + nx*wa, by + uy*from + ny*wa});
        pts.add(new float[]{bx + ux*capStart + nx*wb, by + uy*capStart + ny*wb});
        // k runs 1 through 6 over angles π/7 to 6π/7, so the cap's end points come from the
        // explicit side points added before and after the loop. The sin term carries each point
        // forward from capStart by up to wb, and the cos term moves from +wb to −wb across the
        // cap.
        for (int k = 1; k < 7; k++) {
            double t = Math.PI * k / 7.0;
            float c = (float) Math.cos(t), s = (float) Math.sin(t);
            pts.add(new float[]{bx + ux*(capStart + s*wb) + nx*c*wb,
                    by + uy*(capStart + s*wb) + ny*c*wb});
        }
        pts.add(new float[]{bx + ux*capStart - nx*wb, by + uy*capStart - ny*wb});
        pts.add(new float[]{bx + ux*from - nx*wa, by + uy*from - ny*wa});
        return pts.toArray(new float[0][]);
    }

    // Low-level fills ------------------------------------------------------

    static int alpha(int argb, float a) {
        // This multiplies the existing alpha rather than replacing it, and clamps the result to
        // 0..255, so factors above 1 stay valid. For example, HAND at 0.45 gives 240 × 0.45 = 108.
        int base = argb >>> 24;
        int na = Mth.m_14045_(Math.round(base * a), 0, 255);
        return (na << 24) | (argb & 0xFFFFFF);
    }

    /** Fan-fill a polygon from its centroid, inner color at the centroid, outer at the edges. */
    static void fill(GuiGraphics gfx, float[][] pts, int outer, int inner) {
        // The centre is the plain average of the vertices. Each edge makes a triangle with it,
        // sent as a quad whose last two corners coincide.
        float mx = 0, my = 0;
        for (float[] p : pts) { mx += p[0]; my += p[1]; }
        mx /= pts.length; my /= pts.length;
        for (int k = 0; k < pts.length; k++) {
            float[] a = pts[k], b = pts[(k + 1) % pts.length];
            quad(gfx, mx, my, a[0], a[1], b[0], b[1], b[0], b[1], inner, outer, outer, outer);
        }
    }

    static void outline(GuiGraphics gfx, float[][] pts, int c, boolean closed) {
        // When closed, the extra edge wraps from the last point back to the first through the
        // modulo.
        for (int k = 0; k < pts.length - (closed ? 0 : 1); k++) {
            float[] a = pts[k], b = pts[(k + 1) % pts.length];
            line(gfx, a[0], a[1], b[0], b[1], 0.9f, c);
        }
    }

    /** A stroke of uniform width, drawn as a quad. */
    static void line(GuiGraphics gfx, float x0, float y0, float x1, float y1, float width, int c) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // Zero-length strokes are dropped before len is used as a divisor.
        if (len < 1e-4f) return;
        // Perpendicular offset of half the width, so the stroke is centred on the segment.
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        quad(gfx, x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, c, c, c, c);
    }

    /** One quad, emitted in a winding chosen by its signed area. */
    static void quad(GuiGraphics gfx, float ax, float ay, float bx, float by,
                     float cx, float cy, float dx, float dy, int c1, int c2, int c3, int c4) {
        // Vertices go through the current pose matrix, so any transform already applied to gfx
        // carries over.
        Matrix4f m = gfx.m_280168_().m_85850_().m_252922_();
        VertexConsumer v =
                gfx.m_280091_().m_6299_(RenderType.m_285907_());
        // Two windings depending on handedness; commit to one by signed area.
        float area = (ax*by - bx*ay) + (bx*cy - cx*by) + (cx*dy - dx*cy) + (dx*ay - ax*dy);
        // The sum is twice the signed area. Reversing the order to a, d, c, b when it is positive
        // means every quad is submitted with one winding whichever way its corners were given, and
        // each colour stays with its own corner.
        if (area > 0) {
            v.m_252986_(m, ax, ay, 0).m_193479_(c1).m_5752_();
            v.m_252986_(m, dx, dy, 0).m_193479_(c4).m_5752_();
            v.m_252986_(m, cx, cy, 0).m_193479_(c3).m_5752_();
            v.m_252986_(m, bx, by, 0).m_193479_(c2).m_5752_();
        } else {
            v.m_252986_(m, ax, ay, 0).m_193479_(c1).m_5752_();
            v.m_252986_(m, bx, by, 0).m_193479_(c2).m_5752_();
            v.m_252986_(m, cx, cy, 0).m_193479_(c3).m_5752_();
            v.m_252986_(m, dx, dy, 0).m_193479_(c4).m_5752_();
        }
    }

    // Input ----------------------------------------------------------------

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only offered digits can be hit, so clicks only ever act on offered modes.
        int at = fingerAt(mouseX, mouseY);
        if (at >= 0) {
            int mode = MODES[at];
            // Right-click sends input 9 with the mode id only when the mode has an option. In both
            // cases the click is consumed and the wheel stays open.
            if (button == 1) {
                if (ClientModes.optionOf(mode) == null) return true;
                SlothNetwork.sendInput(SlothNetwork.ACTION_OPTION, mode);
                return true;
            }
            // Every button other than right-click selects, so a middle click behaves like a left
            // click.
            if (mode == SlothNetwork.MODE_TOOLS) {
                // Mode 5 sends its own input instead of a mode switch.
                SlothNetwork.sendInput(SlothNetwork.ACTION_TOOLS, 0d);
                m_7379_();
                return true;
            }
            // Selection sends input 6 with the mode id and closes the wheel. Clicks away from all
            // digits fall through to the parent screen.
            SlothNetwork.sendInput(SlothNetwork.ACTION_MODE, mode);
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
}
