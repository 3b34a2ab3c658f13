/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: slots for HUD
 * bars along the right edge of the screen, stacked leftward in registration order; only visible
 * bars take room.
 */
package com.alvevo.authcore.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

public final class SideBars {
    private record Bar(String id, int width, BooleanSupplier visible) {
    }

    private static final List<Bar> BARS = new CopyOnWriteArrayList<>();

    private SideBars() {
    }

    /** Adds the bar id (replacing one with that id) width pixels wide, shown while visible holds. */
    public static void register(String id, int width, BooleanSupplier visible) {
        BARS.removeIf(b -> b.id().equals(id));
        BARS.add(new Bar(id, width, visible));
    }

    /** The x where the bar's slot ends: guiWidth less the visible bars before it; Integer.MIN_VALUE for an unknown id. */
    public static int right(String id, int guiWidth) {
        int x = guiWidth;
        for (Bar b : BARS) {
            if (b.id().equals(id)) return x;
            if (b.visible().getAsBoolean()) x -= b.width();
        }
        return Integer.MIN_VALUE;
    }

    /** True while a screen is open or the GUI is hidden (F1). */
    public static boolean hidden() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91080_ != null || mc.f_91066_.f_92062_;
    }
}
