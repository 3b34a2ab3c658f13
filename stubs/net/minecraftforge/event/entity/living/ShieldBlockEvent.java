/*
 * Stand-in for Forge 1.20.1 (not served): a shield is about to block a hit.
 */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    public ShieldBlockEvent(LivingEntity entity) {
        super(entity);
    }
}
