/*
 * Forwards each server-side game event to Sonar with the level, the event type, its position and
 * the source entity from the context.
 */
package com.alvevo.sloth.mixin;

import com.alvevo.sloth.Sonar;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes every game event on the server to the sonar */
@Mixin(ServerLevel.class)
public abstract class SonarMixin {

    /**
     * At the head, so Sonar is told before the vanilla handling of the event runs.
     */
    @Inject(method = "gameEvent", at = @At("HEAD"))
    private void reauthsloth$heard(Holder<GameEvent> event, Vec3 where, GameEvent.Context context,
                                   CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a ServerLevel at
        // compile time.
        Sonar.heard((ServerLevel) (Object) this, event.value(), where, context.sourceEntity());
    }

}
