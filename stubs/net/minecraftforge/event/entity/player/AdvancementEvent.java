/*
 * Stand-in for Forge 1.20.1 (not served): an advancement is earned; the stand-in host posts none.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class AdvancementEvent extends PlayerEvent {
    public AdvancementEvent(Player player) {
        super(player);
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player) {
            super(player);
        }
    }
}
