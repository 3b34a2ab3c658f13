/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): what a player may do: fly, build freely.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
}
