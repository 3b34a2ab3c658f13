/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a kind of mob the mod tests for.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwner: nobody tames a mob in the stand-in world, so there is none. */
    public LivingEntity m_269323_() {
        return null;
    }
}
