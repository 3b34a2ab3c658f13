/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an explosion, with Forge's getters.
 */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Entity exploder;
    private final Vec3 position;

    public Explosion(Entity exploder, Vec3 position) {
        this.exploder = exploder;
        this.position = position;
    }

    public Vec3 getPosition() { return position; }

    public Entity getExploder() { return exploder; }
}
