/*
 * Draws the Devotion page each frame from the per-quest arrays in ClientDevotion. render first
 * refreshes translated strings through texts and rebuilds the decoration layer through bake when
 * the size has changed. It then issues three drawing passes: emit replays the baked layer, shaky
 * draws the wobbling text, and the tally strokes and strike-throughs are drawn straight. Finally
 * the row under the mouse sets a tooltip. The layer, its size and the per-quest string caches are
 * instance state shared by these calls, so one instance serves one page.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.GospelScreen;
import com.alvevo.authcore.client.MenuConfig;
import com.alvevo.sloth.Devotion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Gospel's Devotion section: a row per quest with its name, tally marks, a count and a
 * timer, and a hint on hover; the sign and the loss line sit at the foot.
 *
 * <p>The decorations (stitching, a strip from the top edge, fingerprints and the margin
 * hands) are baked into a pixel layer that is rebuilt when the page size changes. Text is
 * drawn one character at a time with a slight shake; a finished quest's name is struck
 * through.
 */
public final class DevotionPage implements GospelScreen.Page {
    // Logical page size.
    private static final int PW = 202;
    private static final int PH = 210;

    /**
     * Three ink shades, indexed the same way in both themes: [0] is the accent for counts, urgent
     * timers, the sign and earned marks; [1] is an open quest's name; [2] is the faded shade for
     * finished names, unearned marks and calm timers.
     */
    private static final int[] DAY = {0xff8e1414, 0xff2b211c, 0xff8a7b66};
    private static final int[] NIGHT = {0xffd2483f, 0xffe6dabf, 0xff9a8c78};

    // Ink colour, without alpha.
    private static final int HAND = 0xc0a12;
    private static final int V50 = 0xff4b0089;
    private static final int V90 = 0xff6000cd;
    // Strike-through and stitching colour.
    private static final int SEAM = 0xffb0242e;

    // Pixel rows of the hand drawn in the left margin: '#' ink, '+' highlight, '.' blank.
    private static final String[] HAND_MARGIN = {
        "....######......",
        "..#########+#####",
        ".##########......",
        "############+######",
        "##########.........",
        "#############+######",
        "##########..........",
        ".###########+####",
        "..#########......",
        "...#####.+##.....",
        "....###...###....",
        ".........##......",
    };

    // {x, y, angle, smear direction}; coordinates past the page's middle are measured
    // from the right or bottom edge.
    private static final double[][] PRINTS = {
        {26, 176, 0.5, 1},
        {160, 84, -0.3, -1},
        {140, 156, 1.1, 1},
    };

    private final Component title = Component.m_237115_("reauthsloth.devotion.title");

    // Baked marks (skipped where alpha is 0), recomputed only when the page size changes.
    private int[] layer = new int[0];
    /**
     * Both start at -1, so the first render with a positive size always bakes.
     */
    private int layerW = -1;
    private int layerH = -1;

    // Per-quest tables of 0/1 foot offsets for the tally strokes; stroke i uses [i % 16].
    // Fixed seed, so the marks look the same every time.
    private static final int[][] SLANT = new int[4][];

    static {
        // All four tables draw in turn from one generator, so each quest's 16 entries differ from
        // the others'.
        Random rng = new Random(1);
        for (int q = 0; q < SLANT.length; q++) {
            SLANT[q] = new int[16];
            for (int i = 0; i < SLANT[q].length; i++) SLANT[q][i] = rng.nextInt(2);
        }
    }

    // Translation caches.
    private Language lang;
    private String sign;
    /**
     * Cached strings, each kept beside the key it was built for; the key arrays start at -1, which
     * means nothing is cached yet.
     */
    private final String[] counts = new String[4];
    private final int[] countKey = new int[4];
    private final String[] again = new String[4];
    private final int[] againKey = new int[4];

    // Single-char Strings so per-char drawing doesn't allocate.
    private static final String[] CHARS;

    static {
        CHARS = new String[256];
        // Covers only codes 0..255; shaky builds a fresh String for any character above that.
        for (int c = 0; c < CHARS.length; c++) CHARS[c] = String.valueOf((char) c);
    }

    // The most tally marks one quest can show.
    private static final int TALLIES = 20;

    public DevotionPage() {
        // Marks every cache slot as unbuilt, so the first count or again call for a quest builds
        // its string.
        Arrays.fill(countKey, -1);
        Arrays.fill(againKey, -1);
    }

    @Override public Component title() { return title; }

    @Override public boolean click(double mx, double my, int button) { return false; }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partial) {
        // Without this check a negative size would reach bake, where a negative w * h fails the
        // array allocation.
        if (w <= 0 || h <= 0) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // Must run before the first shaky call, because sign is only set in texts.
        texts(font);
        // Rebuilding only when the size changes keeps bake's per-pixel work out of ordinary
        // frames; emit relies on layer matching w and h.
        if (w != layerW || h != layerH) bake(w, h);

        boolean night = MenuConfig.get(MenuConfig.GOSPEL_THEME) == MenuConfig.GospelTheme.NIGHT;
        int[] ink = night ? NIGHT : DAY;

        // Only the drawing shakes; the hover areas below use the unshaken rows.
        final int ox = x, oy = y, ow = w, oh = h;
        // Animation clock scaled down by 50; each text run adds its own offset (3, 5, 9, 11) so
        // the runs don't wobble in step.
        final double t = Util.m_137550_() / 50.0;
        g.m_286007_(() -> emit(g, ox, oy, ow, oh));
        final int n = 4;
        // Spaces four rows between the 12-pixel top margin and room for the sign, clamped to
        // 24..42. At oh 210, (210-54)/3 = 52 becomes 42; at oh 150, 96/3 = 32 is kept.
        final int step = Math.min(42, Math.max(24, (oh - 18 - 12 - 24) / Math.max(1, n - 1)));
        // The sign sits 18 above the bottom but never less than 26 below the last row's top; at oh
        // 150 with step 32 it goes to oy+134 rather than oy+132.
        final int signY = Math.max(oy + oh - 18, oy + 12 + (n - 1) * step + 26);
        // The names, counts, timers, and sign shake; the tally marks below do not.
        g.m_286007_(() -> {
        for (int q = 0; q < n; q++) {
            int qy = oy + 12 + q * step;
            int progress = ClientDevotion.progress[q];
            int goal = ClientDevotion.goal(q);
            boolean done = ClientDevotion.waiting[q] > 0;
            // A negative quest id marks an empty slot: it gets no name, count, timer or tooltip.
            if (ClientDevotion.quest[q] >= 0) {
                shaky(g, font, ox + 16, qy, name(q), done ? ink[2] : ink[1], t);
                // The count starts after the drawn marks at 4 pixels each, so a goal above TALLIES
                // still reserves room for only 20 marks.
                int shown = Math.min(goal, TALLIES);
                int tx = ox + 16 + 4 * shown;
                String c = count(q, progress, goal);
                shaky(g, font, tx + 4, qy + 13, c, ink[0], t + 3.0);
                // Renewal time once done, otherwise the time left.
                int rx = Math.max(tx + 4 + font.m_92895_(c) + 6, ox + ow - 90);
                // The time left switches to the accent colour below 1200 ticks, which before shows
                // as 1:00 or less.
                shaky(g, font, rx, qy + 13,
                        done ? again(q, ClientDevotion.waiting[q]) : before(q, ClientDevotion.left[q]),
                        !done && ClientDevotion.left[q] < 1200 ? ink[0] : ink[2], t + 5.0);
            }
        }
        shaky(g, font, ox + 40, signY, sign, ink[0], t + 9.0);
        // The loss line appears only for a positive count, ten pixels under the sign.
        if (ClientDevotion.lost > 0) {
            shaky(g, font, ox + 16, signY + 10,
                    Component.m_237110_("reauthsloth.devotion.lost", ClientDevotion.lost).getString(),
                    ink[0], t + 11.0);
        }
        });
        // Tally marks and strike-throughs, drawn without the shake.
        g.m_286007_(() -> {
        for (int q = 0; q < n; q++) {
            int qy = oy + 12 + q * step;
            // Caps the marks at TALLIES and scales progress to match: goal 30 with progress 15
            // draws 10 of 20 marks. A zero goal draws none and skips the division.
            int goal = Math.min(ClientDevotion.goal(q), TALLIES);
            int progress = ClientDevotion.goal(q) == 0 ? 0 : ClientDevotion.progress[q] * goal / ClientDevotion.goal(q);
            boolean done = ClientDevotion.waiting[q] > 0;
            int tx = ox + 16;
            // Once done, only the earned marks are drawn.
            for (int i = 0; i < goal; i++) {
                if (i < progress || !done) {
                    // Unearned marks are shorter (5 against 7) and faded while the quest is open,
                    // and they vanish once it is done.
                    int tall = i < progress ? 7 : 5;
                    int col = i < progress ? ink[0] : ink[2];
                    // The slant shifts the stroke's lower half.
                    int s = SLANT[q][i % SLANT[q].length];
                    // The stroke bends at mid-height.
                    int mid = qy + 13 + (tall + 1) / 2;
                    // For tall 7, mid is qy+17: the upper part covers qy+13..qy+16, and the lower
                    // part covers qy+17..qy+20 shifted right by s.
                    g.m_280509_(tx, qy + 13, tx + 1, mid, col);
                    g.m_280509_(tx + s, mid, tx + s + 1, qy + 14 + tall, col);
                }
                tx += 4;
            }
            // Five or more earned marks get a diagonal cross stroke.
            if (goal >= 5 && progress >= 5) {
                // tx has already moved one step past the last mark, so the cross rises 4 pixels
                // from just left of the first mark to beyond the last.
                line(g, ox + 14, qy + 18, tx, qy + 14, ink[0]);
            }
            // A finished quest's name is struck through with a zigzag.
            if (done && ClientDevotion.quest[q] >= 0) {
                // Measures the unshaken name width; dashes two pixels wide alternate between two
                // rows every 5 pixels, from 4 pixels left of the name to about its end.
                int end = ox + 14 + font.m_92895_(name(q));
                for (int sx = ox + 12; sx < end; sx += 5) {
                    g.m_280509_(sx, qy + 6, sx + 2, qy + 7, SEAM);
                    g.m_280509_(sx + 2, qy + 5, sx + 4, qy + 6, SEAM);
                }
            }
        }
        });

        // Hovering a quest's row shows its hint as a tooltip.
        if (mouseX >= x + 12 && mouseX < x + w - 4) {
            for (int q = 0; q < n; q++) {
                int qy = y + 12 + q * step;
                // The hover band for a row runs from qy-1 to qy+22, which is 24 pixels; because
                // step is never under 24, bands of neighbouring rows never overlap.
                if (mouseY >= qy - 1 && mouseY < qy + 23) {
                    Screen screen = Minecraft.m_91087_().f_91080_;
                    if (screen != null && ClientDevotion.quest[q] >= 0) {
                        screen.m_257959_(hint(q, font));
                    }
                    // Stops at the first row under the mouse, even an empty one, which then shows
                    // nothing.
                    return;
                }
            }
        }
    }

    // ----- Strings -----

    private void texts(Font font) {
        Language now = Language.m_128107_();
        // Compares references, so the strings are rebuilt only when the language object itself
        // changes.
        if (now == lang) return;
        lang = now;
        sign = Component.m_237115_("reauthsloth.devotion.sign").getString();
        // Only the again texts depend on the language here; count strings are plain digits and
        // stay cached.
        Arrays.fill(againKey, -1);
    }

    private String name(int q) {
        // The id lookup happens before the bounty check, so quest[q] must be a valid index into
        // Devotion.ALL even for the bounty.
        String id = Devotion.ALL.get(ClientDevotion.quest[q]).id();
        if (ClientDevotion.quest[q] == Devotion.BOUNTY) {
            return Component.m_237110_("reauthsloth.devotion.quest.bounty", ClientDevotion.named).getString();
        }
        return Component.m_237115_("reauthsloth.devotion.quest." + id).getString();
    }

    private List<FormattedCharSequence> hint(int q, Font font) {
        // Wraps the hint to 220 pixels; an empty slot yields no lines.
        if (ClientDevotion.quest[q] < 0) return List.of();
        return font.m_92923_(Component.m_237115_("reauthsloth.devotion.hint."
                + Devotion.ALL.get(ClientDevotion.quest[q]).id()), 220);
    }

    private String before(int q, int ticks) {
        // Ticks round up to whole seconds at 20 per second: 41 ticks gives 3, shown as 0:03.
        int secs = (ticks + 19) / 20;
        return Component.m_237110_("reauthsloth.devotion.before",
                String.format("%d:%02d", secs / 60, secs % 60)).getString();
    }

    private String count(int q, int progress, int goal) {
        // One int keys both values: progress 3 of goal 10 gives 3010.
        int key = progress * 1000 + goal;
        if (countKey[q] != key) {
            countKey[q] = key;
            counts[q] = progress + "/" + goal;
        }
        return counts[q];
    }

    private String again(int q, int renewTicks) {
        int secs = (renewTicks + 19) / 20;
        // Keyed by the displayed second, so the translated text is rebuilt about once a second
        // instead of every frame.
        if (againKey[q] != secs) {
            againKey[q] = secs;
            again[q] = Component.m_237110_("reauthsloth.devotion.again",
                    String.format("%d:%02d", secs / 60, secs % 60)).getString();
        }
        return again[q];
    }

    // ----- Drawing -----

    /** Per-character vertical offset from a sine of the animation clock: a shaky hand. */
    private static void shaky(GuiGraphics g, Font font, int x, int y, String s, int col, double t) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String ch = c < CHARS.length ? CHARS[c] : String.valueOf(c);
            // The sine is scaled by 0.7 and rounded, so the offset is only -1, 0 or 1.
            // Neighbouring characters are 1.9 radians apart in phase, so the line jitters rather
            // than waves.
            int dy = (int) Math.rint(Math.sin(t * 0.7 + i * 1.9) * 0.7);
            g.m_280056_(font, ch, x, y + dy, col, false);
            // Advancing by each glyph's own width keeps the spacing the same as drawing the whole
            // string.
            x += font.m_92895_(ch);
        }
    }

    /** A pixel-stepped line, endpoints included. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // Takes the longer axis as the step count, so each step moves at most one pixel on either
        // axis. Equal endpoints give 0 steps and a single pixel, with max(1, steps) avoiding a
        // division by zero.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (int) Math.rint((double) (x1 - x0) * i / Math.max(1, steps));
            int py = y0 + (int) Math.rint((double) (y1 - y0) * i / Math.max(1, steps));
            g.m_280509_(px, py, px + 1, py + 1, col);
        }
    }

    // ----- Baked marks -----

    /** Emit the baked marks as runs of equal non-blank pixels, offset to the current frame. */
    private void emit(GuiGraphics g, int ox, int oy, int w, int h) {
        for (int yy = 0; yy < h; yy++) {
            int row = yy * w;
            for (int xx = 0; xx < w; ) {
                int c = layer[row + xx];
                // Extends the run over equal colours so that one fill covers it; a fully blank row
                // costs only the scan and no draw call.
                int end = xx + 1;
                while (end < w && layer[row + end] == c) end++;
                // Zero alpha marks pixels that bake never wrote, because the layer starts as a
                // zero-filled array.
                if ((c >>> 24) != 0) {
                    g.m_280509_(ox + xx, oy + yy, ox + end, oy + yy + 1, c);
                }
                xx = end;
            }
        }
    }

    private void bake(int w, int h) {
        layerW = w;
        layerH = h;
        // A fresh zero-filled array clears the old marks; put relies on the layerW and layerH set
        // just above.
        layer = new int[w * h];

        // Stitching down the right edge.
        for (int yy = 4; yy < h - 4; yy += 6) {
            // Every 6 rows: a 4-pixel stroke at w-6 and a one-pixel tick at w-7, leaving a 2-row
            // gap before the next stitch.
            for (int k = 0; k <= 3; k++) {
                put(w - 6, yy + k, SEAM);
            }
            put(w - 7, yy + 1, SEAM);
        }

        // A strip hanging from the top edge, tapering over its last rows.
        for (int yy = 0; yy < 34; yy++) {
            // Width is 5 for rows 0..29, then 4, 3, 2 and 1 for rows 30..33; the leftmost column
            // uses V90 and the rest use V50.
            int bw = yy < 30 ? 5 : (5 - (yy - 29));
            for (int xx = w - 26; xx < w - 26 + Math.max(1, bw); xx++) {
                put(xx, yy, xx > w - 26 ? V50 : V90);
            }
        }

        for (int i = 0; i < PRINTS.length; i++) {
            double[] pr = PRINTS[i];
            // Seeds 31, 62 and 93 give each print its own breaks, fringe and smear, and these are
            // identical at every bake because the draws always happen in the same scan order.
            fingerprint(ax(pr[0], w), ay(pr[1], h), pr[2], (int) pr[3],
                    new Random(31L * (i + 1)));
        }

        // The hand, twice down the left margin, with a highlight pixel past each row's end.
        for (int my : new int[]{30, 112}) {
            // At 30 the hand stays anchored to the top; 112 is past the middle, so it lands 98
            // pixels above the bottom.
            int top = ay(my, h);
            for (int dy = 0; dy < HAND_MARGIN.length; dy++) {
                String rs = HAND_MARGIN[dy];
                for (int dx = 0; dx < rs.length(); dx++) {
                    char c = rs.charAt(dx);
                    if (c != '.') {
                        // Columns shift 9 to the left, so the first 9 fall off the page and put
                        // drops them. '#' is HAND at full alpha and '+' is V50.
                        put(dx - 9, top + dy, c == '#' ? 0xff0c0a12 : V50);
                    }
                }
                // end is the row length without trailing dots: for "....######......" it is 10, so
                // the highlight lands at x = 1.
                int end = rs.replaceAll("\\.+$", "").length();
                if (end > 0) {
                    put(end - 9, top + dy, V90);
                }
            }
        }
    }

    /** Maps a page x to the current width: past the middle it is measured from the right edge. */
    private static int ax(double sx, int w) {
        // 101 and 202 are half and all of PW: with w 250, x 160 maps to 250-42 = 208, while x 26
        // stays 26.
        return (int) Math.round(sx > PW / 2.0 ? w - (PW - sx) : sx);
    }

    /** Maps a page y to the current height: past the middle it is measured from the bottom edge. */
    private static int ay(double sy, int h) {
        // Uses the same rule with PH: y 176 at h 180 maps to 146.
        return (int) Math.round(sy > PH / 2.0 ? h - (PH - sy) : sy);
    }

    private void put(int px, int py, int c) {
        // Clipping here lets every drawing step run past the edges without its own checks.
        if (px >= 0 && px < layerW && py >= 0 && py < layerH) layer[py * layerW + px] = c;
    }

    /** A warm black with faded-ink alpha. */
    private static int ink(double k) {
        // Clamps k to 0..1 before scaling: 0.75 gives alpha 191.
        int a = (int) Math.round(Math.max(0, Math.min(1, k)) * 255);
        return (a << 24) | HAND;
    }

    /**
     * Stamps one fingerprint: an elliptical pad of ridge rings, broken in a few places,
     * smeared sideways toward the smear direction near the edge, with a frayed border.
     */
    private void fingerprint(int cx, int cy, double ang, int smear, Random rng) {
        final double a = 7;
        final double b = 9; // half-axes
        // Sets the ridge rings per unit of elliptical radius, so four rings fit out to the rim.
        int ringsPerUnit = 4;
        Set<Integer> breaks = new HashSet<>();
        // Six draws from 40 cells; repeated draws leave fewer than six gaps.
        for (int i = 0; i < 6; i++) breaks.add(rng.nextInt(40));

        // Scans a fixed window around the centre; x and y are the offsets rotated by ang into the
        // pad's own frame.
        for (int dy = -10; dy <= 10; dy++) {
            for (int dx = -9; dx <= 9; dx++) {
                double x = dx * Math.cos(ang) + dy * Math.sin(ang);
                double y = -dx * Math.sin(ang) + dy * Math.cos(ang);
                double r = Math.hypot(x / a, y / b);
                // Beyond r 0.9, each pixel gets a random extra allowance of up to 0.1, so the
                // outline comes out ragged.
                double wobble = r > 0.9 ? rng.nextDouble() * 0.1 : 0; // frayed border
                if (r > 1 + wobble) continue;

                // Shifting the ring centre 1.5 along the pad's y-axis, plus an angle term of at
                // most about ±0.25, offsets the rings and twists them into a spiral.
                double wx = x, wy = y + 1.5; // core shift
                double swirl = 0.08 * Math.atan2(wy, wx);
                double rr = Math.hypot(wx / a, wy / b) + swirl;
                // A pixel is on a ridge when it falls in the first 45% of its ring: rr 0.3 gives
                // 1.2, a fraction of 0.2, so it is a ridge.
                boolean ridge = rr * ringsPerUnit - Math.floor(rr * ringsPerUnit) < 0.45;
                // Mixes the ring number with an angular sector (atan2 times 3, truncated to
                // -9..9); floorMod brings negative values into 0..39.
                int cell = ((int) (rr * ringsPerUnit)) * 7 + (int) (Math.atan2(wy, wx) * 3);
                if (!ridge || breaks.contains(Math.floorMod(cell, 40))) continue;

                // Ink fades from 0.75 at the centre to 0.45 at the rim.
                double k = 0.75 * (1 - 0.4 * r);
                int px = cx + dx, py = cy + dy;
                put(px, py, ink(k));
                // Only outer pixels lying more than 1.5 toward the smear side trail sideways on
                // screen. Up to three pixels follow, with chances 0.55, 0.4 and 0.25 and alpha
                // factors 0.4, 0.3 and 0.2.
                if (r > 0.55 && x * smear > 1.5) {
                    for (int s = 1; s < 4; s++) {
                        if (rng.nextDouble() < 0.7 - s * 0.15) {
                            put(px + smear * s, py, ink(k * (0.5 - s * 0.1)));
                        }
                    }
                }
            }
        }
    }

}
