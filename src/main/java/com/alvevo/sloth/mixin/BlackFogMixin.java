/*
 * Forces the client clear colour to opaque black at the end of each fog colour setup while
 * SonarView reports blindness, and otherwise leaves the vanilla result as it is.
 */
package com.alvevo.sloth.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.sloth.client.SonarView;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Turns the fog colour black while sight is out */
@Mixin(FogRenderer.class)
public abstract class BlackFogMixin {

    /**
     * Injected at the tail so it runs after the vanilla colour has been chosen and its black
     * colour is the one that stays.
     */
    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void reauthsloth$black(Camera camera, float partialTick, ClientLevel level,
                                          int renderDistance, float darkenAmount,
                                          CallbackInfo callback) {
        if (SonarView.blind()) RenderSystem.clearColor(0, 0, 0, 1);
    }

}
