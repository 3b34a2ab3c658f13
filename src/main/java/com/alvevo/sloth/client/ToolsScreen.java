/*
 * Draws the tools container screen from filled rectangles: a panel whose height unfolds from its
 * centre, dashed seams, slot frames, and three toggle plates beside it. An age counter advanced
 * each tick feeds opened(), whose eased 0-to-1 value fades the alpha and drives both the unfolding
 * and the slide-in. The toggles' state is always read from the menu's flag(), and a click only
 * forwards the flag index, so a label changes once the menu reports a new value. Hit testing and
 * drawing share switchX and switchY.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.ToolsMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The tools menu, drawn by hand as stitched plates, with three toggle
 * switches to the right of the panel. Each toggle shows its current state
 * as its label; the explanation lives in a hover hint.
 */
public class ToolsScreen extends AbstractContainerScreen<ToolsMenu> {

    private static final int TOP      = 0xFF4A2D63;
    private static final int BOTTOM   = 0xFF2A1838;
    private static final int SEAM     = 0xFFB0242E;
    private static final int LINING   = 0xFFE7A6B8;
    private static final int HAND     = 0xF00C0A12;
    private static final int EDGE     = 0xFF3B2350;
    // marks a switched-on toggle
    private static final int BLOOD    = 0xFFA3101C;
    private static final int SKIN     = 0xFFD6E2C6;
    private static final int DIM      = 0xFF857C92;

    private static final int ROWS     = 3;
    private static final int OPEN     = 6;   // ticks

    private static final int SWITCH_W   = 128;
    private static final int SWITCH_H   = 18;
    private static final int SWITCH_GAP = 4;

    private static final String[] HINTS = {
        "reauthsloth.tools.prefer.hint",
        "reauthsloth.tools.silk.hint",
        "reauthsloth.tools.swap.hint"
    };

    private int age;

    public ToolsScreen(ToolsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // With a height of 168, the second text line drawn in m_280003_ sits at 168 - 94 = 74.
        f_97727_ = 168;
        f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_181908_() { age++; }

    /** Opening progress, eased out over OPEN ticks. */
    private float opened(float partial) {
        // With OPEN at 6, age 3 and partial 0 give t 0.5 and a progress of 1 - 0.125 = 0.875; from
        // age 6 on it stays at 1.
        float t = Mth.m_14036_((age + partial) / OPEN, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private Component label(int flag) {
        boolean on = f_97732_.flag(flag);
        return Component.m_237115_(switch (flag) {
            // Flags 0 and 1 have their own keys; every other index, 2 included, gets the swap
            // keys.
            case 0              -> on ? "reauthsloth.tools.fastest" : "reauthsloth.tools.durable";
            case 1              -> on ? "reauthsloth.tools.silk_on"    : "reauthsloth.tools.silk_off";
            default /* swap */  -> on ? "reauthsloth.tools.swap_on"    : "reauthsloth.tools.swap_off";
        });
    }

    // ── geometry, shared by drawing and by the hit test ───────────────────

    private int switchX() { return f_97735_ + f_97726_ + 6; }
    /**
     * Rows are 22 pixels apart, 18 high plus a 4 gap, so flag 2 starts 50 below the panel top.
     */
    private int switchY(int flag) { return f_97736_ + 6 + flag * (SWITCH_H + SWITCH_GAP); }

    /** The toggle under the cursor, or -1. Both the click and the tint read
     *  this, so the rail and what responds are the same rectangle. */
    private int hovered(double mx, double my) {
        for (int flag = 0; flag < ROWS; flag++) {
            int x = switchX();
            int y = switchY(flag);
            // The rectangle is half-open, so the right and bottom edge pixels belong to no toggle.
            if (mx >= x && mx < x + SWITCH_W && my >= y && my < y + SWITCH_H)
                return flag;
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int flag = hovered(mx, my);
        // Only a left click on a toggle is consumed, and nothing is flipped locally; the label
        // rereads the menu each frame, and other clicks go to the default handler.
        if (flag >= 0 && button == 0) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, flag);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // In this order the toggles land on top of the container contents, and a hovered toggle's
        // hint is drawn in place of the m_280072_ call.
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        float k = opened(partial);
        int over = hovered(mx, my);
        for (int i = 0; i < ROWS; i++)
            toggle(g, i, i == over, k);
        if (over >= 0)
            g.m_280557_(f_96547_, Component.m_237115_(HINTS[over]), mx, my);
        else
            m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        float k = opened(partial);
        // the plate unfolds from its middle as the screen opens
        int half = f_97727_ / 2;
        // half is 84, so reach grows from round(84 * 0.35) = 29 when closed to 84 when open,
        // keeping the plate centred as it grows.
        int reach = Math.round(half * (0.35f + 0.65f * k));
        panel(g, f_97735_, f_97736_ + half - reach, f_97735_ + f_97726_, f_97736_ + half + reach, k);
        // Seams and slot frames are held back until the opening is 60 percent done.
        if (k < 0.6f) return;
        // seam between the menu's rows and the player inventory
        int seamY = f_97736_ + 54 + 22;
        stitches(g, f_97735_ + 6, seamY, f_97735_ + f_97726_ - 6, seamY, alpha(SEAM, k));
        for (Slot slot : f_97732_.f_38839_)
            socket(g, f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, k);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, LINING, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, DIM, false);
    }

    // ── drawing ────────────────────────────────────────────────────────────

    private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, float k) {
        // Both colours take 0.97 of k, so even a fully open panel stays slightly translucent.
        int top    = alpha(TOP, 0.97f * k);
        int bottom = alpha(BOTTOM, 0.97f * k);

        // body, with the corners cut
        int in = 4;
        // The centre column spans the full height while the side strips are inset by in, leaving
        // 4x4 notches that the stepped loop partly fills.
        g.m_280024_(x0 + in,        y0,            x1 - in,        y1,            top, bottom);
        g.m_280024_(x0,             y0 + in,       x0 + in,        y1 - in,       top, bottom);
        g.m_280024_(x1 - in,        y0 + in,       x1,             y1 - in,       top, bottom);
        for (int i = 1; i < in; i++) {
            // the diagonal fill closing the corners
            g.m_280509_(x0 + in - i,    y0 + i,         x0 + in,        y0 + i + 1,     top);
            g.m_280509_(x1 - in,        y0 + i,         x1 - in + i,    y0 + i + 1,     top);
            g.m_280509_(x0 + in - i,    y1 - i - 1,     x0 + in,        y1 - i,         bottom);
            g.m_280509_(x1 - in,        y1 - i - 1,     x1 - in + i,    y1 - i,         bottom);
        }

        // a single highlight along the top
        g.m_280509_(x0 + in + 2, y0 + 2, x1 - in - 2, y0 + 3, alpha(LINING, 0.55f * k));

        // stitched seams along the four edges, just inside the body
        int seam = alpha(SEAM, k);
        stitches(g, x0 + in, y0 + 1,       x1 - in, y0 + 1,       seam);
        stitches(g, x0 + in, y1 - 2,       x1 - in, y1 - 2,       seam);
        stitches(g, x0 + 1,  y0 + in,      x0 + 1,  y1 - in,      seam);
        stitches(g, x1 - 2,  y0 + in,      x1 - 2,  y1 - in,      seam);
    }

    /** Dashes along a horizontal or vertical span. */
    private static void stitches(GuiGraphics g, int x1, int y1, int x2, int y2, int argb) {
        if (y1 == y2) {
            // Dashes are 3 long every 5 and clipped at the end: from 10 to 22 this draws 10-13,
            // 15-18 and 20-22; vertical spans use x1 alone.
            for (int x = x1; x < x2; x += 5) g.m_280509_(x, y1, Math.min(x + 3, x2), y1 + 1, argb);
        } else {
            for (int y = y1; y < y2; y += 5) g.m_280509_(x1, y, x1 + 1, Math.min(y + 3, y2), argb);
        }
    }

    /** A slot frame: a dark edge around a filled core. */
    private static void socket(GuiGraphics g, int x, int y, float k) {
        // The frame is 18 square, starting one pixel before the slot position, with a 16x16 core.
        g.m_280509_(x,      y,      x + 18, y + 18, alpha(EDGE, k));
        g.m_280509_(x + 1,  y + 1,  x + 17, y + 17, alpha(HAND, k));
        // bottom edge one shade darker
        g.m_280509_(x + 1,  y + 16, x + 17, y + 17, alpha(BOTTOM, k));
    }

    /** One switch: a plate with its current state written on it, and a
     *  small mark before the label while it is on. */
    private void toggle(GuiGraphics g, int flag, boolean hover, float k) {
        // At k 0 the plate sits 12 pixels left and reaches its place at k 1; hovered plates use
        // full k, the others 0.92 of it.
        int x = switchX() + Math.round((1f - k) * -12f);  // slides in as the screen opens
        int y = switchY(flag);
        panel(g, x, y, x + SWITCH_W, y + SWITCH_H, k * (hover ? 1f : 0.92f));
        boolean on = f_97732_.flag(flag);
        int tx = x + 7;
        // The on mark is a block 4 wide and 7 tall, and the label moves 8 pixels right to clear
        // it.
        if (on) {
            int b = alpha(BLOOD, k);
            g.m_280509_(tx + 1, y + 5,  tx + 3, y + 6,  b);
            g.m_280509_(tx + 0, y + 6,  tx + 4, y + 11, b);
            g.m_280509_(tx + 1, y + 11, tx + 3, y + 12, b);
            tx += 8;
        }
        g.m_280614_(f_96547_, label(flag), tx, y + 5, alpha(on ? SKIN : hover ? LINING : 0xFFE9E1EE, k), false);
    }

    /** Scales the colour's alpha by k, keeping its RGB. */
    private static int alpha(int argb, float k) {
        // For 0xFF and k 0.5 the alpha becomes round(127.5) = 128; the clamp keeps a k above 1
        // from spilling into the RGB bits.
        int base = argb >>> 24;
        return Mth.m_14045_(Math.round(base * k), 0, 255) << 24 | argb & 0xFFFFFF;
    }
}
