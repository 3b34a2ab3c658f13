/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: posted on the
 * game bus when a bearer's madness makes the authority act on its own; cancel to stop it.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class AuthorityLapseEvent extends Event {
    private final Player player;

    public AuthorityLapseEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
