/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a mob's path finding; the stand-in's mobs
 * find no paths, so there is nothing to stop.
 */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    /** stop */
    public void m_26573_() {
    }
}
