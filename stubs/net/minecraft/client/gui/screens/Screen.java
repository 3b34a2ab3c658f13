/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a screen over the game, sized to the
 * GUI-scaled window, taking keys and the mouse while it is open.
 */
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    // The tooltip set for this frame, if any; the host clears it before each render.
    public List<FormattedCharSequence> nextTooltip;

    protected Screen(Component title) {
        f_96539_ = title;
    }

    /** init(Minecraft, width, height) */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** render */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    /** keyPressed: Escape closes the screen */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 256) return false;
        m_7379_();
        return true;
    }

    /** mouseClicked, mouseReleased, mouseScrolled, mouseMoved */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    public void m_94757_(double mouseX, double mouseY) {
    }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** tick */
    public void m_86600_() {
    }

    /** removed */
    public void m_7861_() {
    }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** setTooltipForNextRenderPass */
    public void m_257959_(List<FormattedCharSequence> lines) { nextTooltip = lines; }

    /** hasShiftDown: either shift key held */
    public static boolean m_96638_() { return Minecraft.m_91087_().held(340) || Minecraft.m_91087_().held(344); }
}
