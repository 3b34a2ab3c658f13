/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: which minds are
 * unbearable. Madness does not ebb from an unbearable mind (Madness's loop asks here).
 */
package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;

public final class Mind {
    private static final List<Predicate<LivingEntity>> UNBEARABLE = new CopyOnWriteArrayList<>();

    private Mind() {
    }

    public static void registerUnbearable(Predicate<LivingEntity> test) {
        UNBEARABLE.add(test);
    }

    /** Whether any registered test finds this body's mind unbearable. */
    public static boolean unbearable(LivingEntity body) {
        for (Predicate<LivingEntity> test : UNBEARABLE) if (test.test(body)) return true;
        return false;
    }
}
