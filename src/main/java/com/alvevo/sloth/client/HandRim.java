/*
 * Tells whether the glow in view belongs only to unseen hands, by scanning the client level's
 * entity list once.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client check for whether the only glowing entities in view are unseen hands.
 */
public final class HandRim {
    private HandRim() {}

    /** True when at least one entity glows and every glowing entity is an unseen hand. */
    public static boolean onlyHands(Minecraft mc) {
        boolean hands = false;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Entities for which m_91314_ is false are skipped; the first glowing non-hand returns
            // false at once, and a list with no glowing entity leaves hands false.
            if (!mc.m_91314_(entity)) continue;
            if (!(entity instanceof UnseenHandEntity)) return false;
            hands = true;
        }
        return hands;
    }
}
