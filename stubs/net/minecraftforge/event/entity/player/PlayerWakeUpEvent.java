/*
 * Stand-in for Forge 1.20.1 (not served): a player wakes up; the stand-in host posts none, as nobody sleeps there.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    public PlayerWakeUpEvent(Player player) {
        super(player);
    }
}
