/*
 * Client end of the possession struggle. The server pushes StruggleMsg snapshots through
 * struggle(), which stores the snapshot and its arrival time in static state. onKey turns key
 * presses into sendStrugglePress calls according to the phase. onHud draws a hint line for phases
 * 1, 3, 4 and 5. For phase 2 it draws a meter bar and, while a key is prompted, that key's label
 * and a countdown bar animated locally from the arrival time.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The struggle client end: paints the possession struggle HUD and sends
 * the one input it takes, a press. Releases are ignored.
 */
@SuppressWarnings({"null", "removal"})
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientPossession {

    /** The struggle moves' keys, in the server's order. */
    private static final int[] GLFW_KEYS = {87, 65, 83, 68, 32}; // W A S D SPACE
    // Index-aligned with GLFW_KEYS; state.key() is used directly as the index into both.
    private static final String[] LABELS = {"W", "A", "S", "D", "SPACE"};

    // Starts in phase 0 with key -1, so nothing is drawn or sent before the first server message.
    private static SlothNetwork.StruggleMsg state = new SlothNetwork.StruggleMsg(0, -1, 0, 0, 0);
    // Wall-clock milliseconds of the last server message, used only to animate the countdown.
    private static long stateAt;

    private ClientPossession() {}

    /** An update from the server; the client animates the countdown between them. */
    public static void struggle(SlothNetwork.StruggleMsg msg) {
        // The whole snapshot is replaced, which also restores a prompt that a local answer had
        // cleared.
        state = msg;
        stateAt = System.currentTimeMillis();
    }

    /** Read presses during a struggle while no screen is open. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Action 1 is a GLFW press, so releases (0) and repeats (2) are ignored. Nothing is read
        // while any screen is open.
        if (state.phase() == 0 || event.getAction() != 1
                || Minecraft.m_91087_().f_91080_ != null) {
            return;
        }
        // Phase 1 answers only to space and sends -1 rather than a move index.
        if (state.phase() == 1 && event.getKey() == 32) {
            SlothNetwork.sendStrugglePress(-1);
        } else if (state.phase() == 2 && state.key() >= 0) {
            for (int i = 0; i < GLFW_KEYS.length; i++) {
                if (event.getKey() == GLFW_KEYS[i]) {
                    // In phase 2 any of the five keys is sent as its index, not only the prompted
                    // one. The local copy that follows keeps window and meter so the bar still
                    // draws, while key -1 hides the label and blocks a second answer until the
                    // next update.
                    SlothNetwork.sendStrugglePress(i);
                    // Answered: clear the prompt until the server's next update.
                    state = new SlothNetwork.StruggleMsg(2, -1, 0,
                            state.window(), state.meter());
                    return;
                }
            }
        }
    }

    // Draws over the finished GUI every frame while a struggle phase is active.
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        if (state.phase() == 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();
        int cx = w / 2;
        switch (state.phase()) {
            case 1 ->
                    centred(g, mc, Component.m_237115_("reauthsloth.possession.hint"), cx, h - 70, 0xFFB07CC6);
            case 2 -> {
                int bw = 180;
                int bx = cx - bw / 2;
                int by = h - 64;
                // A one-pixel dark border, the track, then the fill. The width is multiplied
                // before dividing, so meter 50 gives 180 * 50 / 100 = 90 pixels; a meter of 0 to
                // 100 keeps the fill inside the track.
                g.m_280509_(bx - 1, by - 1, bx + bw + 1, by + 7, 0xFF0C0A12);
                g.m_280509_(bx, by, bx + bw, by + 6, 0xFF3B2350);
                g.m_280509_(bx, by, bx + bw * state.meter() / 100, by + 6, 0xFFE7A6B8);
                if (state.key() >= 0) {
                    // Animate the countdown from the last update so the beat
                    // drains without the server sending every tick.
                    float elapsed = (System.currentTimeMillis() - stateAt) / 50.0f;
                    // Elapsed wall time is converted to 50 ms ticks. For example, left 20, window
                    // 40 and 500 ms since the update give (20 - 10) / 40 = 0.25. The fraction
                    // never goes below 0, and the divisor is at least 1.
                    float left = Math.max(0, state.left() - elapsed) / Math.max(1, state.window());
                    String label = LABELS[state.key()];
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(cx, h - 100, 0);
                    g.m_280168_().m_85841_(2.5f, 2.5f, 1.0f);
                    // The label is drawn at 2.5 times scale around (cx, h - 100), offset left by
                    // half its unscaled width so it is centred.
                    g.m_280056_(mc.f_91062_, label, -mc.f_91062_.m_92895_(label) / 2, -4, 0xFFF2E6CC, true);
                    g.m_280168_().m_85849_();
                    // Half-width of the countdown bar: a fraction of 0.25 gives 15, so a 30-pixel
                    // bar that shrinks towards the centre.
                    int tw = (int) (60 * left);
                    g.m_280509_(cx - tw, h - 82, cx + tw, h - 80, 0xFFA3101C);
                }
            }
            case 3 ->
                    centred(g, mc, Component.m_237115_("reauthsloth.possession.lost_hint"), cx, h - 70, 0xFFA3101C);
            case 4 ->
                    centred(g, mc, Component.m_237115_("reauthsloth.possession.trapped_hint"), cx, h - 70, 0xFF8A3CD8);
            case 5 ->
                    centred(g, mc, Component.m_237115_("reauthsloth.possession.fought_hint"), cx, h - 70, 0xFF857C92);
            // Unknown phases draw nothing.
            default -> { }
        }
    }

    private static void centred(GuiGraphics g, Minecraft mc, Component text, int cx, int y, int colour) {
        // Centres the text on cx by subtracting half its measured width.
        g.m_280614_(mc.f_91062_, text, cx - mc.f_91062_.m_92852_(text) / 2, y, colour, true);
    }
}
