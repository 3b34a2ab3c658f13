/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: an authority's
 * touch on a body (a wring, a mend, ...), posted on the game bus for every mod to answer.
 */
package com.alvevo.authcore.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public class TouchEvent extends Event {
    private final String kind;
    private final LivingEntity target;

    public TouchEvent(String kind, LivingEntity target) {
        this.kind = kind;
        this.target = target;
    }

    /** Posts a touch; variant may be null (any variant). The handlers ask only its kind and target. */
    public static TouchEvent post(ServerPlayer bearer, ResourceLocation authority, ResourceLocation variant,
            String kind, LivingEntity target, Vec3 at) {
        TouchEvent event = new TouchEvent(kind, target);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public boolean is(String kind) { return this.kind.equals(kind); }

    public LivingEntity target() { return target; }
}
