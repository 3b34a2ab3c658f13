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
    private final ServerPlayer bearer;
    private final ResourceLocation authority;
    private final ResourceLocation variant;
    private final String kind;
    private final LivingEntity target;
    private final Vec3 at;

    public TouchEvent(ServerPlayer bearer, ResourceLocation authority, ResourceLocation variant, String kind,
            LivingEntity target, Vec3 at) {
        this.bearer = bearer;
        this.authority = authority;
        this.variant = variant;
        this.kind = kind;
        this.target = target;
        this.at = at;
    }

    /** Posts a touch; variant may be null (any variant). */
    public static TouchEvent post(ServerPlayer bearer, ResourceLocation authority, ResourceLocation variant,
            String kind, LivingEntity target, Vec3 at) {
        TouchEvent event = new TouchEvent(bearer, authority, variant, kind, target, at);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public boolean is(String kind) { return this.kind.equals(kind); }

    public String kind() { return kind; }

    public ServerPlayer bearer() { return bearer; }

    public ResourceLocation authority() { return authority; }

    public ResourceLocation variant() { return variant; }

    public LivingEntity target() { return target; }

    public Vec3 at() { return at; }
}
