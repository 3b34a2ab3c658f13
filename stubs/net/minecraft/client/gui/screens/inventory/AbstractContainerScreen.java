/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the screen of a menu: its panel centred in
 * the window, slot clicks sent to the server, and closing the menu on the server with the screen.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_ = 8;
    protected int f_97729_ = 6;
    protected int f_97730_ = 8;
    protected int f_97731_ = f_97727_ - 94;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    protected final Component f_169604_;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        f_97732_ = menu;
        f_169604_ = Component.m_237115_("container.inventory");
    }

    /** getMenu */
    public T m_6262_() { return f_97732_; }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_7286_(g, partial, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partial);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        m_280003_(g, mouseX, mouseY);
        g.m_280168_().m_85849_();
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY);

    /** renderLabels */
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    /** renderTooltip */
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void m_86600_() { m_181908_(); }

    /** containerTick */
    protected void m_181908_() {
    }

    // A click on a slot goes to the server: shift-click quick-moves, any other picks up or puts down.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (Slot slot : f_97732_.f_38839_) {
            double x = mouseX - f_97735_ - slot.f_40220_, y = mouseY - f_97736_ - slot.f_40221_;
            if (x >= 0 && x < 16 && y >= 0 && y < 16) {
                f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slot.f_40219_, button,
                        m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP, f_96541_.f_91074_);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** onClose: the menu closes on the server too. */
    @Override
    public void m_7379_() {
        f_96541_.f_91074_.f_36096_ = f_96541_.f_91074_.f_36095_;
        f_96541_.f_91072_.closeContainer();
        super.m_7379_();
    }
}
