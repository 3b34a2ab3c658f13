/*
 * Stand-in for Forge 1.20.1 (not served): runs code only on one physical side.
 */
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {
    }

    /** The side is the one ModLoader.loadMods was given; before that, nothing runs. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == ModLoader.side) {
            toRun.get().run();
        }
    }
}
