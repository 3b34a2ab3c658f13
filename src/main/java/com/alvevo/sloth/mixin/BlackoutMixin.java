/*
 * Mixin into the game renderer that calls Blackout.draw once render finishes, so the overlay is
 * drawn over everything render produced that frame.
 */
package com.alvevo.sloth.mixin;

import com.alvevo.sloth.client.Blackout;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the blackout overlay at the end of each rendered frame.
 */
@Mixin(GameRenderer.class)
public abstract class BlackoutMixin {

    /**
     * TAIL puts the call at render's final return; the handler's parameters mirror render's own.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void reauthsloth$blackout(float partialTicks, long nanoTime,
            boolean renderLevel, CallbackInfo ci) {
        Blackout.draw();
    }
}
