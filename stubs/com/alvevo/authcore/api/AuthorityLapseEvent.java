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
    private final Authority authority;

    public AuthorityLapseEvent(Player player, Authority authority) {
        this.player = player;
        this.authority = authority;
    }

    public Player getPlayer() { return player; }

    public Authority getAuthority() { return authority; }
}
