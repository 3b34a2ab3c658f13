/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): who asks about collisions; nobody in
 * particular.
 */
package net.minecraft.world.phys.shapes;

public final class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    private CollisionContext() {
    }

    public static CollisionContext m_82749_() { return EMPTY; }
}
