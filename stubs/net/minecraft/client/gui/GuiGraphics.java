/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): what the GUI draws with; the stand-in
 * draws nothing, but keeps the pose stack and returns what drawing returns.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource buffers;

    public GuiGraphics(MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** bufferSource */
    public MultiBufferSource m_280091_() { return buffers; }

    /** drawManaged */
    public void m_286007_(Runnable draw) { draw.run(); }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int from, int to) {
    }

    /** drawString(Font, String, ...): returns the x where the text ends */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Font, Component, ...) */
    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, colour, shadow);
    }

    /** drawString(Font, FormattedCharSequence, ...) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.text(), x, y, colour, shadow);
    }

    /** drawCenteredString(Font, String, ...) */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, colour, true);
    }

    /** drawCenteredString(Font, Component, ...) */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        m_280137_(font, text.getString(), x, y, colour);
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component text, int x, int y) {
    }
}
