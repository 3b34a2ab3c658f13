/*
 * Stand-in for Forge 1.20.1 (not served): experience reaches a player; the stand-in host posts none.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) {
        super(player);
    }

    public static class PickupXp extends PlayerXpEvent {
        public PickupXp(Player player) {
            super(player);
        }
    }
}
