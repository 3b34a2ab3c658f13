/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): makes an entity renderer from the renderer
 * context.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        public Context() {
        }
    }
}
