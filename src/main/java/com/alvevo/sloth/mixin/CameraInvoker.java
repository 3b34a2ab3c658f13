/*
 * Mixin invoker: casting a Camera to this interface and calling sloth$setPosition runs the
 * camera's own setPosition.
 */
package com.alvevo.sloth.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link Camera}'s {@code setPosition} so the camera position
 *  can be set directly. */
@Mixin(Camera.class)
public interface CameraInvoker {

    @Invoker("setPosition")
    void sloth$setPosition(Vec3 pos);
}
