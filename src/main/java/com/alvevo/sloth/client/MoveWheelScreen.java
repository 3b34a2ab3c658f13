/*
 * Shows a radial picker over the running game that lets the player choose one entry from the
 * Faces.Strike or Faces.Move values, depending on role, and sends the choice through SlothNetwork.
 * Each frame, render works out the hovered entry from the cursor angle and eases every entry's
 * lift toward it. It then draws the arms with their hands, the central knot, the labels, the
 * title, the hint and finally a tooltip. Selection state is read from ClientWheel statics (stage,
 * strike, strike2, move). Hand counts are edited on a private copy of ClientWheel.power and leave
 * the screen only inside the value that pick encodes and sends.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.client.Keybinds;
import com.alvevo.sloth.Faces;
import com.alvevo.sloth.SlothAuthority;
import com.alvevo.sloth.SlothNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Radial wheel for picking a strike or move ability. Every figure is built
 * from {@link ModeWheelScreen#quad} shapes and lines: each entry is an arm
 * reaching out from a knot in the middle, ending in an open hand or, while
 * locked, a fist. An entry already bound to the other strike slot carries a
 * ring at the wrist.
 */
public class MoveWheelScreen extends Screen {

    /**
     * ARGB colours shared by all drawing code; each is passed through ModeWheelScreen.alpha with a
     * fade factor before use, and hovering swaps HAND for HAND_HI.
     */
    private static final int HAND = 0xF00C0A12;
    private static final int HAND_HI = 0xF01A1526;
    private static final int EDGE = 0xFF3B2350;
    private static final int LINING = 0xFFE7A6B8;
    private static final int SEAM = 0xFFB0242E;
    private static final int BLOOD = 0xFFA3101C;
    private static final int SKIN = 0xFFD6E2C6;
    private static final int DIM = 0xFF857C92;
    private static final int VIOLET = 0xFF8A3CD8;
    private static final int NAIL = 0xFF2A2236;
    private static final int CREASE = 0xFF241A30;

    /**
     * Values 0 and 2 select the strike list, read through ClientWheel.strike and strike2
     * respectively; any other value selects the move list and ClientWheel.move.
     */
    private final int role;
    /**
     * Index into Keybinds.SLOTS; a value outside that array only disables the key path in
     * keyPressed.
     */
    private final int slot;
    /**
     * Fixed at construction from the enum size; angle and entryAt divide by it.
     */
    private final int entries;
    /**
     * Start time that drives both the fade-in and the staggered growth of the arms.
     */
    private final long opened;
    /**
     * Zero until the first frame, so the first dt in render is 0.
     */
    private long lastFrame;
    /**
     * -1 means nothing is hovered; entryAt hands this value back while the cursor is inside the
     * knot.
     */
    private int hovered = -1;
    /**
     * Per-entry hover amount, eased between 0 and 1 each frame.
     */
    private final float[] lift;
    /**
     * Scrolling changes only this copy; a count reaches the server only through the value encoded
     * in pick.
     */
    private final int[] power;

    public MoveWheelScreen(int role, int slot) {
        super(Component.m_237115_(role == 0 ? "reauthsloth.wheel.strike"
                : role == 2 ? "reauthsloth.wheel.strike2" : "reauthsloth.wheel.move"));
        this.opened = Util.m_137550_();
        this.role = role;
        this.slot = slot;
        this.entries = strikes() ? Faces.Strike.values().length : Faces.Move.values().length;
        this.lift = new float[entries];
        this.power = ClientWheel.power.clone();
    }

    // The game keeps running behind the wheel.
    @Override
    public boolean m_7043_() {
        return false;
    }

    private boolean strikes() {
        return role == 0 || role == 2;
    }

    private int from(int i) {
        return strikes() ? Faces.Strike.values()[i].from : Faces.Move.values()[i].from;
    }

    private boolean open(int i) {
        // An entry opens once ClientWheel.stage reaches its from value: with from 2, stage 1
        // leaves it locked and stage 2 opens it.
        return from(i) <= ClientWheel.stage;
    }

    private int chosen() {
        // May be negative, meaning nothing is chosen; every caller checks for that before
        // indexing.
        return role == 0 ? ClientWheel.strike
                : role == 2 ? ClientWheel.strike2 : ClientWheel.move;
    }

    private boolean current(int i) {
        return i == chosen();
    }

    /** True when this entry is the ability on the other strike slot. */
    private boolean onOtherSlot(int i) {
        // Role 0 compares against strike2 and role 2 against strike; for any other role the &&
        // short-circuits, so moves are never marked.
        return role == 0 ? i == ClientWheel.strike2
                : role == 2 && i == ClientWheel.strike;
    }

    private String nameKey(int i) {
        // Strike names are looked up with the current stage, so the same entry can show a
        // different name at another stage.
        return "ability.reauthsloth." + (strikes()
                ? Faces.Strike.values()[i].abilityName(ClientWheel.stage)
                : Faces.Move.values()[i].key());
    }

    private boolean powered(int i) {
        // Move entries are never powered, so scrolling and tallies do nothing for them.
        return strikes() && Faces.Strike.values()[i].powered();
    }

    // --- layout ---

    private float cx() {
        return f_96543_ / 2f;
    }

    private float cy() {
        return f_96544_ / 2f;
    }

    private float radius() {
        // Capped at 92 px for strikes or 72 px for moves, and shrunk to 36% of the smaller screen
        // side: on a 400x240 screen strikes get 86.4 px and moves stay at 72 px.
        return Math.min(strikes() ? 92f : 72f, Math.min(f_96543_, f_96544_) * 0.36f);
    }

    /** Angle of entry i, starting at the top of the ring and going clockwise. */
    private float angle(int i) {
        // With 8 entries, i=0 sits at -π/2 (the top) and i=2 at 0 (the right); screen y grows
        // downward, so rising angles run clockwise.
        return (float) (-Math.PI / 2 + (Math.PI * 2) * i / entries);
    }

    private int entryAt(double mx, double my) {
        double dx = mx - cx();
        double dy = my - cy();
        // An 18 px dead zone around the centre, where the angle would jump with tiny cursor moves.
        if (dx * dx + dy * dy < 18 * 18) {
            return hovered; // inside the knot the previous hover is kept
        }
        // Shifts the angle so that the top of the ring becomes zero, matching angle(i).
        double a = Math.atan2(dy, dx) + Math.PI / 2;
        // The Java remainder can be negative, so adding 2π and taking the remainder again brings
        // the angle into [0, 2π).
        a = ((a % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
        // Rounding picks the nearest entry centre and % entries folds the wrap back to 0: with 8
        // entries, 6.1 rad gives 7.77, which rounds to 8 and becomes 0, the top entry.
        return (int) Math.round(a / (Math.PI * 2) * entries) % entries;
    }

    // --- input ---

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Pressing the key of the slot that opened the wheel commits the hovered entry; pick falls
        // back to the current choice when nothing valid is hovered.
        if (slot >= 0 && slot < Keybinds.SLOTS.length
                && Keybinds.SLOTS[slot] != null
                && Keybinds.SLOTS[slot].m_90832_(keyCode, scanCode)) {
            pick(hovered);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button picks; a click inside the knot uses the hover kept from before.
        if (button == 0) {
            pick(entryAt(mouseX, mouseY));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling changes the hands on the hovered face, or on the chosen
        // one when nothing is hovered.
        int i = hovered >= 0 ? hovered : chosen();
        // Always consumes the scroll, even when nothing can change.
        if (i < 0 || !powered(i) || !open(i)) return true;
        Faces.Strike s = Faces.Strike.values()[i];
        // The upper bound is never below s.least, even when Faces.cap returns less.
        int cap = Math.max(s.least, Faces.cap(ClientWheel.stage));
        // A stored count of zero or less stands for the cap, so the first step starts from there:
        // with cap 6 and power 0, scrolling down gives 5.
        int current = power[i] <= 0 ? cap : power[i];
        // Moves exactly one step per event, whatever the size of delta, and stays within [least,
        // cap].
        power[i] = net.minecraft.util.Mth.m_14045_(current + (delta > 0 ? 1 : -1), s.least, cap);
        return true;
    }

    private void pick(int i) {
        // A locked or missing hover falls back to the current choice, so the slot key with nothing
        // hovered sends the existing choice again.
        int entry = i >= 0 && open(i) ? i : chosen();
        // With neither a valid hover nor a current choice, the wheel closes without sending
        // anything.
        if (entry < 0) {
            m_7379_();
            return;
        }
        // Moves always send 0 hands; negative counts are sent as 0 and the count is capped at 99
        // so it fits the two lowest decimal digits.
        int hands = strikes() ? Math.max(0, power[entry]) : 0;
        // Packs three fields in decimal: role 2, entry 3 and 7 hands give 20307; an entry index of
        // 100 or more would spill into the role digits.
        SlothNetwork.sendInput(SlothNetwork.ACTION_WHEEL_PICK, role * 10000 + entry * 100 + Math.min(99, hands));
        m_7379_();
    }

    // --- drawing ---

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // Capping the frame time at 0.1 s keeps a stall from snapping the easing in one step.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < entries; i++) {
            float target = i == hovered ? 1f : 0f;
            // Framerate-independent exponential ease: at dt 0.016 each frame covers 1 - e^-0.256,
            // about 23% of the remaining gap.
            lift[i] += (target - lift[i]) * (1f - (float) Math.exp(-16 * dt));
        }

        // Fade-in over the first 180 ms after opening.
        float appear = net.minecraft.util.Mth.m_14036_((now - opened) / 180f, 0f, 1f);

        // Arms go first so the knot, whose radius is about 19 px, covers their roots, which start
        // 16 px out; labels are drawn last so they sit above everything else.
        for (int i = 0; i < entries; i++) {
            arm(g, i, now, appear);
        }
        knot(g, appear, now);
        for (int i = 0; i < entries; i++) {
            label(g, i, appear);
        }

        // The title sits 34 px above the ring and the hint 30 px below it, both following
        // radius().
        g.m_280653_(f_96547_, f_96539_,
                (int) cx(), (int) (cy() - radius() - 34), ModeWheelScreen.alpha(LINING, appear));
        Component hint = Component.m_237115_(
                strikes() ? "reauthsloth.wheel.hint" : "reauthsloth.wheel.hint_move");
        g.m_280653_(f_96547_, hint, (int) cx(), (int) (cy() + radius() + 30), ModeWheelScreen.alpha(DIM, appear));

        // Lets Screen draw its own renderables before the tooltip, so the tooltip stays on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // The tooltip appears only once lift passes 0.05, and its fade follows the hover ease.
        if (hovered >= 0 && lift[hovered] > 0.05f) {
            tooltip(g, hovered, mouseX, mouseY, lift[hovered] * appear);
        }
    }

    /** Name, description and the numbers themselves, under the cursor. */
    private void tooltip(GuiGraphics g, int i, int mx, int my, float k) {
        // Row 0 is the name, row 1 is the lock notice or the description, and any later rows hold
        // the strike figures.
        List<Component> rows = new ArrayList<>();
        rows.add(Component.m_237115_(nameKey(i)).m_130940_(ChatFormatting.BOLD));
        if (!open(i)) {
            rows.add(Component.m_237110_("reauthsloth.wheel.locked",
                    Component.m_237115_("reauthsloth.wheel.stage." + from(i))));
        } else {
            rows.add(Component.m_237115_(nameKey(i) + ".desc"));
            if (strikes()) {
                Faces.Strike s = Faces.Strike.values()[i];
                if (s.powered()) {
                    // Passes least, the effective cap and the current count; a count of zero or
                    // less is shown as the cap, as in mouseScrolled.
                    rows.add(Component.m_237110_("reauthsloth.wheel.tip.hands",
                            s.least, Math.max(s.least, Faces.cap(ClientWheel.stage)),
                            Math.max(s.least, power[i] <= 0 ? Faces.cap(ClientWheel.stage) : power[i])));
                } else {
                    rows.add(Component.m_237115_("reauthsloth.wheel.tip.one_hand"));
                }
                // The value is halved before printing with one decimal: 7 shows as 3.5.
                float hp = blow(s);
                if (hp > 0) {
                    rows.add(Component.m_237110_("reauthsloth.wheel.tip.damage",
                            String.format(java.util.Locale.ROOT, "%.1f", hp / 2f)));
                }
                if (onOtherSlot(i)) {
                    rows.add(Component.m_237115_("reauthsloth.wheel.tip.swap"));
                }
            }
        }

        // Lines wrap at 220 px, or at half the screen width when that is narrower.
        int wrap = Math.min(220, f_96543_ / 2);
        List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            // Row 0 uses SKIN, every later row of a locked entry uses SEAM, row 1 of an open entry
            // is light, and the rest use LINING; the colours list runs parallel to lines so that
            // each wrapped line keeps its row colour.
            int colour = r == 0 ? SKIN : !open(i) ? SEAM : r == 1 ? 0xFFE9E1EE : LINING;
            for (net.minecraft.util.FormattedCharSequence line : f_96547_.m_92923_(rows.get(r), wrap)) {
                lines.add(line);
                colours.add(colour);
            }
        }
        int w = 0;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            w = Math.max(w, f_96547_.m_92724_(line));
        }

        // 10 px per line plus 6 px of padding.
        int h = lines.size() * 10 + 6;
        float x0 = mx + 12;
        float y0 = my + 10;
        // Flips the box to the left of the cursor when its right edge would pass width - 4.
        if (x0 + w + 14 > f_96543_ - 4) {
            x0 = mx - w - 26;
        }
        // Math.max keeps the upper clamp bound at 4 or more, so a box wider than the screen is
        // pinned to the left edge.
        x0 = net.minecraft.util.Mth.m_14036_(x0, 4, Math.max(4, f_96543_ - w - 18));
        y0 = net.minecraft.util.Mth.m_14036_(y0, 4, Math.max(4, f_96544_ - h - 4));
        float x1 = x0 + w + 14;
        float y1 = y0 + h;

        int top = ModeWheelScreen.alpha(0xFF4A2D63, k * 0.97f);
        int bottom = ModeWheelScreen.alpha(0xFF2A1838, k * 0.97f);
        // A centre band and two side strips together make a box with 3 px clipped corners, which
        // the eight-point outline then traces.
        ModeWheelScreen.quad(g, x0 + 3, y0, x0 + 3, y1, x1 - 3, y1, x1 - 3, y0, top, bottom, bottom, top);
        ModeWheelScreen.quad(g, x0, y0 + 3, x0, y1 - 3, x0 + 3, y1, x0 + 3, y0, top, bottom, bottom, top);
        ModeWheelScreen.quad(g, x1 - 3, y0, x1 - 3, y1, x1, y1 - 3, x1, y0 + 3, top, bottom, bottom, top);
        ModeWheelScreen.outline(g, new float[][]{
                {x0 + 3, y0}, {x1 - 3, y0}, {x1, y0 + 3}, {x1, y1 - 3},
                {x1 - 3, y1}, {x0 + 3, y1}, {x0, y1 - 3}, {x0, y0 + 3}},
                ModeWheelScreen.alpha(SEAM, k), true);
        ModeWheelScreen.line(g, x0 + 4, y0 + 2.2f, x1 - 4, y0 + 2.2f, 0.8f,
                ModeWheelScreen.alpha(LINING, k * 0.6f));

        // Text starts 4 px below the top and 7 px in from the left, one line every 10 px.
        int y = (int) y0 + 4;
        for (int r = 0; r < lines.size(); r++) {
            g.m_280649_(f_96547_, lines.get(r), (int) x0 + 7, y, ModeWheelScreen.alpha(colours.get(r), k), false);
            y += 10;
        }
    }

    private float blow(Faces.Strike s) {
        // Any RuntimeException from strikeAbility means that no damage row is shown.
        try {
            Ability ability = SlothAuthority.strikeAbility(s, ClientWheel.stage);
            // Abilities that do not declare damage return 0, which makes the tooltip skip the row.
            return ability.damageDeclared() ? ability.damageHp() : 0f;
        } catch (RuntimeException notHere) {
            return 0f;
        }
    }

    /** One arm, from the knot in the middle out to its hand. */
    private void arm(GuiGraphics g, int i, long now, float appear) {
        boolean isOpen = open(i);
        boolean over = i == hovered;
        float a = angle(i);
        // Each entry starts 25 ms after the one before and grows over 200 ms; the cubic ease-out
        // turns a linear 0.5 into 0.875.
        float grow = net.minecraft.util.Mth.m_14036_((now - opened - i * 25) / 200f, 0f, 1f);
        grow = 1f - (1f - grow) * (1f - grow) * (1f - grow);

        // Reach starts at 30% of full length and grows to 100%; hovering adds up to 8 px.
        float reach = (radius() + 8f * lift[i]) * (0.3f + 0.7f * grow);
        float ux = net.minecraft.util.Mth.m_14089_(a);
        float uy = net.minecraft.util.Mth.m_14031_(a);
        // n is u turned by 90°, giving the sideways axis for sway and width.
        float nx = -uy;
        float ny = ux;

        // The arm grows out from the centre and carries a slight wave down its
        // length.
        int steps = 10;
        float[][] left = new float[steps + 1][];
        float[][] right = new float[steps + 1][];
        // Eleven samples run from 16 px out to the reach, giving ten segments.
        for (int k = 0; k <= steps; k++) {
            float t = k / (float) steps;
            float along = 16 + (reach - 16) * t;
            // A half-sine bulge of up to 7 px, whose side alternates with the parity of the index,
            // plus a time-based wobble that grows toward the hand.
            float sway = net.minecraft.util.Mth.m_14031_(t * (float) Math.PI) * 7f * (i % 2 == 0 ? 1f : -1f)
                    + net.minecraft.util.Mth.m_14031_(now / 420f + i) * 1.5f * t;
            // The half-width tapers from 6.5 px at the root to 3.2 px at the wrist.
            float w = net.minecraft.util.Mth.m_14179_(t, 6.5f, 3.2f);
            float px = cx() + ux * along + nx * sway;
            float py = cy() + uy * along + ny * sway;
            left[k] = new float[]{px + nx * w, py + ny * w};
            right[k] = new float[]{px - nx * w, py - ny * w};
        }
        // Locked arms use 0.55 of the opacity factor and a duller edge colour.
        int body = ModeWheelScreen.alpha(over ? HAND_HI : HAND, appear * (isOpen ? 1f : 0.55f));
        int edge = ModeWheelScreen.alpha(over ? LINING : isOpen ? VIOLET : EDGE,
                appear * (isOpen ? 0.9f : 0.6f));
        for (int k = 0; k < steps; k++) {
            ModeWheelScreen.quad(g, left[k][0], left[k][1], right[k][0], right[k][1],
                    right[k + 1][0], right[k + 1][1], left[k + 1][0], left[k + 1][1], body, body, body, body);
        }
        // Edges are drawn after all fills so that later segments cannot cover them.
        for (int k = 0; k < steps; k++) {
            ModeWheelScreen.line(g, left[k][0], left[k][1], left[k + 1][0], left[k + 1][1], 0.9f, edge);
            ModeWheelScreen.line(g, right[k][0], right[k][1], right[k + 1][0], right[k + 1][1], 0.9f, edge);
        }

        // The wrist is the midpoint of the last left/right pair, so the hand follows the sway.
        float hx = (left[steps][0] + right[steps][0]) / 2f;
        float hy = (left[steps][1] + right[steps][1]) / 2f;
        // Fades with appear * grow, so each hand arrives together with its arm.
        hand(g, hx, hy, ux, uy, isOpen, over, current(i), appear * grow);

        // An entry already bound to the other strike slot wears a ring at the
        // wrist.
        if (onOtherSlot(i) && isOpen) {
            // The ring sits 2 px back toward the centre: a 12-point circle of radius 4.5 px.
            float rx = hx - ux * 2f;
            float ry = hy - uy * 2f;
            List<float[]> ring = new ArrayList<>();
            for (int k = 0; k < 12; k++) {
                double t = 2 * Math.PI * k / 12;
                ring.add(new float[]{rx + (float) Math.cos(t) * 4.5f, ry + (float) Math.sin(t) * 4.5f});
            }
            ModeWheelScreen.outline(g, ring.toArray(new float[0][]),
                    ModeWheelScreen.alpha(SEAM, appear * grow), true);
        }
    }

    // Where each of the four fingers leaves the palm, measured sideways, and
    // how far each reaches. The little finger falls short of the others.
    private static final float[] FINGER_AT = {-3.9f, -1.3f, 1.3f, 3.8f};
    private static final float[] FINGER_LONG = {9.5f, 11.0f, 10.2f, 7.8f};
    // Share of the finger length taken by each of its three segments.
    private static final float[] PHALANX = {0.44f, 0.31f, 0.25f};

    /**
     * The hand itself, drawn in the frame of its arm: a palm, four fingers and
     * a thumb, or a closed fist while the entry is locked.
     */
    private void hand(GuiGraphics g, float x, float y, float ux, float uy,
                      boolean isOpen, boolean over, boolean chosen, float a) {
        float nx = -uy;
        float ny = ux;
        // Locked hands use 0.6 of the fade.
        float fade = a * (isOpen ? 1f : 0.6f);
        int body = ModeWheelScreen.alpha(over ? HAND_HI : HAND, fade);
        int edge = ModeWheelScreen.alpha(over ? LINING : isOpen ? VIOLET : EDGE, fade);
        int crease = ModeWheelScreen.alpha(CREASE, fade);

        // The palm outline. Every point is (forward, sideways) from the wrist,
        // so rotating the whole hand is only a change of ux/uy.
        float[][] pp = {
                {0, -3.0f}, {1.6f, -3.6f}, {3.6f, -4.6f}, {6.8f, -4.9f}, {8.6f, -4.5f},
                {9.3f, -3.2f}, {9.6f, 0.0f}, {9.3f, 3.3f}, {8.5f, 4.6f}, {6.6f, 5.0f},
                {3.4f, 4.8f}, {1.4f, 3.7f}, {0, 3.0f}};
        float[][] palm = new float[pp.length][];
        for (int k = 0; k < pp.length; k++) {
            // Each point maps to wrist + u*forward + n*sideways; the {0, -3.0} point becomes 3 px
            // to one side of the wrist.
            palm[k] = new float[]{x + ux * pp[k][0] + nx * pp[k][1], y + uy * pp[k][0] + ny * pp[k][1]};
        }

        // Locked entries draw a fist and return early, so no fingers are drawn.
        if (!isOpen) {
            // A fist: the palm with four knuckles along its front.
            ModeWheelScreen.fill(g, palm, body, body);
            ModeWheelScreen.outline(g, palm, edge, true);
            for (int f = 0; f < 4; f++) {
                // Knuckles sit 9.6 px forward, at the furthest reach of the palm outline, at 95%
                // of the finger spacing and pulled 1.2 px back.
                float kx = x + ux * 9.6f + nx * FINGER_AT[f] * 0.95f;
                float ky = y + uy * 9.6f + ny * FINGER_AT[f] * 0.95f;
                float[][] knuckle = ModeWheelScreen.tipShape(kx - ux * 1.2f, ky - uy * 1.2f,
                        ux, uy, nx, ny, 0f, 3.2f, 1.25f, 1.25f);
                ModeWheelScreen.fill(g, knuckle, body, body);
                ModeWheelScreen.outline(g, knuckle, edge, true);
            }
            // The thumb tucked against the palm, across the knuckles.
            float tx0 = x + ux * 4.5f - nx * 4.6f;
            float ty0 = y + uy * 4.5f - ny * 4.6f;
            float tx1 = x + ux * 8.2f + nx * 1.5f;
            float ty1 = y + uy * 8.2f + ny * 1.5f;
            ModeWheelScreen.line(g, tx0, ty0, tx1, ty1, 2.6f, body);
            ModeWheelScreen.line(g, tx0, ty0, tx1, ty1, 0.8f, edge);
            return;
        }
        // The palm's two fill colours swap on hover.
        ModeWheelScreen.fill(g, palm, body, ModeWheelScreen.alpha(over ? HAND : HAND_HI, fade));
        ModeWheelScreen.outline(g, palm, edge, true);

        // Four fingers, spread wider when hovered. On the chosen entry the
        // second finger gets a bitten, bloody nail.
        float spread = over ? 1.0f : 0.55f;
        for (int f = 0; f < 4; f++) {
            // Fans the fingers around the middle: f=0 turns by -0.195*spread and f=3 by
            // +0.195*spread.
            float turn = (f - 1.5f) * 0.13f * spread;
            float fx = ux + nx * turn;
            float fy = uy + ny * turn;
            // u + n*turn is longer than 1, so it is normalised before finger treats it as a unit
            // direction.
            float l = (float) Math.sqrt(fx * fx + fy * fy);
            fx /= l;
            fy /= l;
            // Finger bases sit 9 px forward and spread more when hovered; the little finger (f ==
            // 3) is narrower, at 1.05.
            finger(g, x + ux * 9.0f + nx * FINGER_AT[f] * (0.9f + 0.15f * spread),
                    y + uy * 9.0f + ny * FINGER_AT[f] * (0.9f + 0.15f * spread),
                    fx, fy, FINGER_LONG[f], f == 3 ? 1.05f : 1.25f, PHALANX,
                    body, edge, crease, fade, chosen && f == 1);
        }
        // The thumb, angled off to one side of the palm.
        float tux = ux * 0.55f - nx * 0.83f;
        float tuy = uy * 0.55f - ny * 0.83f;
        float tl = (float) Math.sqrt(tux * tux + tuy * tuy);
        finger(g, x + ux * 2.6f - nx * 3.6f, y + uy * 2.6f - ny * 3.6f,
                tux / tl, tuy / tl, 7.5f, 1.45f, new float[]{0.55f, 0.45f},
                body, edge, crease, fade, false);
    }

    private void finger(GuiGraphics g, float bx, float by, float fx, float fy,
                        float length, float halfWidth, float[] joints,
                        int body, int edge, int crease, float fade, boolean bitten) {
        // The finger's own frame: f runs along it and n across it.
        float nx = -fy;
        float ny = fx;
        float from = 0f;
        float w0 = halfWidth;
        // Each finger narrows to 75% of its base width at the tip.
        float w1 = halfWidth * 0.75f;
        for (int k = 0; k < joints.length; k++) {
            // Each segment covers its share of the length: with length 10 and PHALANX, the
            // segments run 0–4.4, 4.4–7.5 and 7.5–10.
            float to = from + joints[k] * length;
            float wa = net.minecraft.util.Mth.m_14179_(from / length, w0, w1);
            float wb = net.minecraft.util.Mth.m_14179_(to / length, w0, w1);
            boolean last = k == joints.length - 1;
            // Every segment after the first starts 0.45 px later, leaving a visible joint gap.
            float gap = k == 0 ? 0f : 0.45f;
            // Only the last segment takes the tip shape; the others are plain quads.
            float[][] piece = last
                    ? ModeWheelScreen.tipShape(bx, by, fx, fy, nx, ny, from + gap, to, wa, wb)
                    : new float[][]{
                    {bx + fx * (from + gap) + nx * wa, by + fy * (from + gap) + ny * wa},
                    {bx + fx * to + nx * wb, by + fy * to + ny * wb},
                    {bx + fx * to - nx * wb, by + fy * to - ny * wb},
                    {bx + fx * (from + gap) - nx * wa, by + fy * (from + gap) - ny * wa}};
            ModeWheelScreen.fill(g, piece, body, body);
            ModeWheelScreen.outline(g, piece, edge, last);
            // A crease 70% of the width marks every joint after the first.
            if (k > 0) {
                float cx = bx + fx * from;
                float cy = by + fy * from;
                ModeWheelScreen.line(g, cx + nx * wa * 0.7f, cy + ny * wa * 0.7f,
                        cx - nx * wa * 0.7f, cy - ny * wa * 0.7f, 0.9f, crease);
            }
            if (last) {
                // The nail runs from 35% into the tip segment to just short of its end, at 62% of
                // the tip width.
                float nFrom = from + (to - from) * 0.35f;
                float nTo = to - wb * 0.25f;
                float nw = wb * 0.62f;
                float[][] nail = ModeWheelScreen.tipShape(bx, by, fx, fy, nx, ny,
                        nFrom, nTo, nw, nw);
                int nailColour = ModeWheelScreen.alpha(bitten ? BLOOD : NAIL, fade);
                ModeWheelScreen.fill(g, nail, nailColour, nailColour);
                if (bitten) {
                    // A bitten nail gets a 3.5 px streak running back down the finger.
                    float dx = bx + fx * (nFrom - 1.5f);
                    float dy = by + fy * (nFrom - 1.5f);
                    ModeWheelScreen.line(g, dx, dy, dx - fx * 3.5f, dy - fy * 3.5f,
                            1.1f, ModeWheelScreen.alpha(BLOOD, fade * 0.8f));
                }
            }
            // The next segment starts where this one ended, including any gap.
            from = to;
        }
    }

    /**
     * The knot in the middle of the wheel, with a tally of the hands on the
     * hovered or chosen powered strike.
     */
    private void knot(GuiGraphics g, float a, long now) {
        // Jagged on purpose: alternating radii with a slow wobble.
        List<float[]> pts = new ArrayList<>();
        // Fourteen points alternate between radii of 21.5 and 17.5 px, each wobbling by up to ±0.8
        // px over time.
        for (int k = 0; k < 14; k++) {
            double t = Math.PI * 2 * k / 14;
            float r = 19f + (k % 2 == 0 ? 2.5f : -1.5f)
                    + net.minecraft.util.Mth.m_14031_(now / 300f + k) * 0.8f;
            pts.add(new float[]{cx() + (float) Math.cos(t) * r, cy() + (float) Math.sin(t) * r});
        }
        float[][] shape = pts.toArray(new float[0][]);
        ModeWheelScreen.fill(g, shape, ModeWheelScreen.alpha(HAND, a), ModeWheelScreen.alpha(HAND_HI, a));
        ModeWheelScreen.outline(g, shape, ModeWheelScreen.alpha(VIOLET, a * 0.8f), true);

        int i = hovered >= 0 ? hovered : chosen();
        // Tallies appear only for an open, powered strike.
        if (!strikes() || i < 0 || !powered(i) || !open(i)) return;

        // Tally marks, one per hand, in groups of five.
        int hands = Math.max(1, Math.max(Faces.Strike.values()[i].least,
                power[i] <= 0 ? Faces.cap(ClientWheel.stage) : power[i]));
        // Rounds up to whole groups: 12 hands give 3 groups of 5, 5 and 2.
        int groups = (hands + 4) / 5;
        float gw = 9f;
        float total = groups * gw;
        // Centring uses at most 30 px of width, whatever the number of groups.
        float x0 = cx() - Math.min(total, 30f) / 2f;
        float y0 = cy() - 6;
        int gi = 0;
        int inGroup;
        for (int drawn = 0; gi < groups && drawn < hands; drawn += inGroup, gi++) {
            // Four groups per row with rows 9 px apart; the block is raised 4 px once a second row
            // exists.
            float gx = x0 + (gi % 4) * gw;
            float gy = y0 + (gi / 4) * 9f - (groups > 4 ? 4f : 0f);
            inGroup = Math.min(5, hands - drawn);
            // Up to four upright strokes; a fifth hand becomes the diagonal slash across them.
            for (int s = 0; s < Math.min(4, inGroup); s++) {
                ModeWheelScreen.line(g, gx + s * 1.8f, gy, gx + s * 1.8f, gy + 6f, 0.9f, ModeWheelScreen.alpha(LINING, a));
            }
            if (inGroup == 5) {
                ModeWheelScreen.line(g, gx - 1f, gy + 5f, gx + 7f, gy + 1f, 0.9f, ModeWheelScreen.alpha(BLOOD, a));
            }
        }
        // The exact count is printed under the tally.
        g.m_280137_(f_96547_, "x" + hands, (int) cx(), (int) (cy() + 9), ModeWheelScreen.alpha(SKIN, a));
    }

    private void label(GuiGraphics g, int i, float appear) {
        float a = angle(i);
        // Labels sit 26 px beyond the ring and move out a further 6 px when hovered.
        float r = radius() + 26f + 6f * lift[i];
        float x = cx() + net.minecraft.util.Mth.m_14089_(a) * r;
        float y = cy() + net.minecraft.util.Mth.m_14031_(a) * r;
        Component name = Component.m_237115_(nameKey(i));
        int w = f_96547_.m_92852_(name);
        // A backing plate under the hovered name.
        if (lift[i] > 0.05f) {
            float k = lift[i] * appear;
            float x0 = x - w / 2f - 6;
            float y0 = y - 7;
            float x1 = x + w / 2f + 6;
            float y1 = y + 9;
            int top = ModeWheelScreen.alpha(0xFF4A2D63, k * 0.95f);
            int bottom = ModeWheelScreen.alpha(0xFF2A1838, k * 0.95f);
            ModeWheelScreen.quad(g, x0, y0, x0, y1, x1, y1, x1, y0, top, bottom, bottom, top);
            ModeWheelScreen.outline(g, new float[][]{{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}},
                    ModeWheelScreen.alpha(SEAM, k), true);
        }
        // Locked names are DIM and drawn at 0.7 of the fade; the current choice uses SKIN.
        int colour = !open(i) ? DIM : current(i) ? SKIN : 0xFFE9E1EE;
        g.m_280614_(f_96547_, name, (int) (x - w / 2f), (int) y - 3,
                ModeWheelScreen.alpha(colour, appear * (open(i) ? 1f : 0.7f)), false);
    }
}
