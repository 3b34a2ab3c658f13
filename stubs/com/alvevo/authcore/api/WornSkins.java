/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: who wears whose
 * skin (a possessing bearer wears its host's face). The stand-in's clients draw no skins, so nothing
 * is kept or told.
 */
package com.alvevo.authcore.api;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class WornSkins {
    private WornSkins() {
    }

    /** The wearer shows face's skin from now on. */
    public static void wear(Player wearer, GameProfile face) {
    }

    /** The wearer shows its own skin again. */
    public static void clear(UUID wearer) {
    }
}
