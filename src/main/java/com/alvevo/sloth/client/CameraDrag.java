package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Leans the camera toward the grip on a body the player is pulling.
 *
 * <p>Only the camera follows: the player's body does not turn, because turning it would turn the
 * direction of every reach and swing. {@code ViewportEvent.ComputeCameraAngles} adjusts the view
 * without touching the player's rotation.</p>
 *
 * <p>The lean is capped at {@link #MOST_DEGREES}, scaled by how hard the body is tearing, and
 * eased in and out.</p>
 */
@EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class CameraDrag {
    /** Most the camera leans toward the grip, in degrees. */
    private static final float MOST_DEGREES = 9.0f;
    /** How quickly the lean follows the grip, per second. */
    private static final float EASE_PER_SECOND = 3.0f;

    private static long lastFrame = System.nanoTime();
    private static float yawLean;
    private static float pitchLean;

    private CameraDrag() {}

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        float wantYaw = 0, wantPitch = 0;
        if (mc.player != null && SlothConfig.CAMERA_DRAG.get()) {
            ClientRagdolls.Doll doll = ClientRagdolls.pulledBy(mc.player.getId());
            if (doll != null) {
                float partialTick = (float) event.getPartialTick();
                Vec3 toward = new Vec3(
                    doll.x(doll.gripped, partialTick),
                    doll.y(doll.gripped, partialTick),
                    doll.z(doll.gripped, partialTick))
                    .subtract(mc.player.getEyePosition());
                if (toward.lengthSqr() > 1e-6) {
                    toward = toward.normalize();
                    // Minecraft's yaw is atan2(-x, z) and its pitch +90 is straight down, so these
                    // are the angles that _look_ the way the vector points.
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
                    float targetPitch = (float) -Math.toDegrees(Math.asin(toward.y));
                    float limit = Math.max(0.25f, Math.min(1.0f, doll.tearing)) * MOST_DEGREES;
                    wantYaw = clamp(Mth.wrapDegrees(targetYaw - mc.player.getYRot()), limit);
                    wantPitch = clamp(Mth.wrapDegrees(targetPitch - mc.player.getXRot()), limit);
                }
            }
        }

        long now = System.nanoTime();
        float seconds = Math.min(0.1f, (now - lastFrame) / 1_000_000_000.0f);
        lastFrame = now;
        // Exponential ease by elapsed time, with the time capped at a tenth of a second so a frame
        // hitch does not snap it.
        float ease = 1.0f - (float) Math.exp(-EASE_PER_SECOND * seconds);
        yawLean += (wantYaw - yawLean) * ease;
        pitchLean += (wantPitch - pitchLean) * ease;

        if (Math.abs(yawLean) < 0.01f && Math.abs(pitchLean) < 0.01f) return;
        event.setYaw(event.getYaw() + yawLean);
        event.setPitch(event.getPitch() + pitchLean);
    }

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
