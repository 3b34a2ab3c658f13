/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): what a player may do: take no harm, fly.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
}
