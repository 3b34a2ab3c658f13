/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: posted on the
 * game bus after AuthData.clearCooldowns cleared a player's ability cooldowns.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class CooldownsResetEvent extends Event {
    private final Player player;

    public CooldownsResetEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
