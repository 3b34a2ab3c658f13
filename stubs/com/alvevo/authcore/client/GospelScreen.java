/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the Gospel, the
 * core's book screen. A plain list of rows on the left (one per visible section, then Settings) and
 * the chosen page on the right; Settings lists the visible toggles, and clicking one flips its
 * config value, saves it and runs its onChange. Mods add sections and toggles at client setup.
 */
package com.alvevo.authcore.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

public class GospelScreen extends Screen {
    /** One page of the book, drawn in the box x, y, w, h; clicks come in screen coordinates. */
    public interface Page {
        Component title();

        boolean click(double mx, double my, int button);

        void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partial);
    }

    private record Toggle(ForgeConfigSpec.BooleanValue value, String labelKey, Runnable onChange,
            BooleanSupplier visible) {
    }

    private record Section(String id, BooleanSupplier visible, Page page) {
    }

    private static final int ROW = 14;
    private static final int MARGIN = 10;
    private static final int TOP = 28;
    private static final int LIST_W = 100;
    private static final int PAGE_X = MARGIN + LIST_W + MARGIN;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int CHOSEN = 0x40FFFFFF;

    private static final List<Toggle> TOGGLES = new CopyOnWriteArrayList<>();
    private static final List<Section> SECTIONS = new CopyOnWriteArrayList<>();
    private static final Page SETTINGS = new Settings();

    static {
        addToggle(MenuConfig.GOSPEL_NIGHT, "reauthcore.gospel.night", () -> { });
    }

    private Page page;

    public GospelScreen() {
        super(Component.m_237115_("reauthcore.gospel"));
    }

    /** A settings switch shown always. */
    public static void addToggle(ForgeConfigSpec.BooleanValue value, String labelKey, Runnable onChange) {
        addToggle(value, labelKey, onChange, () -> true);
    }

    /** A settings switch shown while visible holds. */
    public static void addToggle(ForgeConfigSpec.BooleanValue value, String labelKey, Runnable onChange,
            BooleanSupplier visible) {
        TOGGLES.add(new Toggle(value, labelKey, onChange, visible));
    }

    /** A section listed while visible holds; an id added again replaces the earlier one. */
    public static void addSection(String id, BooleanSupplier visible, Page page) {
        SECTIONS.removeIf(s -> s.id().equals(id));
        SECTIONS.add(new Section(id, visible, page));
    }

    /** The rows of the list: the visible sections' pages, then Settings. */
    private static List<Page> rows() {
        List<Page> rows = new ArrayList<>();
        for (Section s : SECTIONS) if (s.visible().getAsBoolean()) rows.add(s.page());
        rows.add(SETTINGS);
        return rows;
    }

    /** The page shown: the chosen one while it is listed, else the first row. */
    private Page current(List<Page> rows) {
        if (page == null || !rows.contains(page)) page = rows.get(0);
        return page;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, MARGIN, TEXT);
        List<Page> rows = rows();
        Page shown = current(rows);
        for (int i = 0; i < rows.size(); i++) {
            int y = TOP + i * ROW;
            if (rows.get(i) == shown) g.m_280509_(MARGIN, y - 2, MARGIN + LIST_W, y + ROW - 2, CHOSEN);
            g.m_280614_(f_96547_, rows.get(i).title(), MARGIN + 2, y, TEXT, false);
        }
        shown.render(g, PAGE_X, TOP, f_96543_ - PAGE_X - MARGIN, f_96544_ - TOP - MARGIN, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        List<Page> rows = rows();
        if (mouseX >= MARGIN && mouseX < MARGIN + LIST_W && mouseY >= TOP - 2) {
            int i = (int) ((mouseY - TOP + 2) / ROW);
            if (i >= rows.size()) return false;
            page = rows.get(i);
            return true;
        }
        return mouseX >= PAGE_X && mouseY >= TOP && current(rows).click(mouseX, mouseY, button);
    }

    /** The settings page: one row per visible toggle, "label: on/off", at PAGE_X, TOP. */
    private static final class Settings implements Page {
        private final Component title = Component.m_237115_("reauthcore.gospel.settings");

        @Override
        public Component title() {
            return title;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partial) {
            Font font = Minecraft.m_91087_().f_91062_;
            List<Toggle> shown = visible();
            for (int i = 0; i < shown.size(); i++) {
                Toggle t = shown.get(i);
                Component state = Component.m_237115_(t.value().get() ? "options.on" : "options.off");
                g.m_280614_(font, Component.m_237110_("reauthcore.gospel.toggle",
                        Component.m_237115_(t.labelKey()), state), x + 2, y + i * ROW, TEXT, false);
            }
        }

        @Override
        public boolean click(double mx, double my, int button) {
            if (button != 0 || my < TOP - 2) return false;
            List<Toggle> shown = visible();
            int i = (int) ((my - TOP + 2) / ROW);
            if (i >= shown.size()) return false;
            Toggle t = shown.get(i);
            t.value().set(!t.value().get());
            t.value().save();
            t.onChange().run();
            return true;
        }

        private static List<Toggle> visible() {
            return TOGGLES.stream().filter(t -> t.visible().getAsBoolean()).toList();
        }
    }
}
