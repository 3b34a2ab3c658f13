/*
 * Pulls the local player's camera further back and widens the field of view while ClientMass
 * reports the Mass as on for that player. onCamera advances the shared ease value out once per
 * camera update and then moves the camera. onFov only reads out, so it scales the view by whatever
 * level the last onCamera left.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.mixin.CameraInvoker;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side camera for the Mass transform.
 *
 * <p>Widened third-person: camera backed off along the view ray, clamped by a
 * block raycast (never inside walls), FOV widened. Eased in and out so the
 * change doesn't snap. First person is untouched.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class MassCamera {
    private MassCamera() {}

    private static final double BACK = 6.0;      // blocks at full transform
    private static final double WIDER = 1.15;    // FOV multiplier at full
    private static final double CLEARANCE = 0.4; // never closer than this to a wall
    private static final double RATE = 5.0;      // ease rate per second

    /**
     * Moves toward 0 or 1 without overshooting, since each step covers a fraction between 0 and 1
     * of the remaining gap.
     */
    private static double out; // 0 = normal, 1 = full transform
    private static long lastFrame;

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.m_91087_();
        var cam = event.getCamera();
        if (mc.f_91074_ == null || mc.f_91073_ == null || cam.m_90592_() != mc.f_91074_) return;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        long now = Util.m_137550_();
        // The cap of 0.1 s stops the first frame, when lastFrame is still 0, or a long stall from
        // jumping straight to the target.
        double dt = Math.min(0.1, (now - lastFrame) / 1000.0);
        lastFrame = now;
        double target = !firstPerson && ClientMass.on(mc.f_91074_.m_19879_()) ? 1.0 : 0.0;
        // Example: at 20 frames per second dt is 0.05 and the step fraction is 1 - e^-0.25 ≈ 0.22,
        // so out goes from 0 to about 0.22 on the first frame.
        out += (target - out) * (1.0 - Math.exp(-RATE * dt));
        // When m_90612_ holds, the target is 0 and the camera is not moved, so out decays while
        // the view stays unchanged.
        if (firstPerson || out < 0.001) return;
        // Back the camera off along the view ray by a collision-clamped distance.
        var eye = cam.m_90583_();
        Vector3f look = cam.m_253058_();
        var ray = new Vec3(look.x(), look.y(), look.z());
        var want = ray.m_82490_(-BACK * out);
        var hit = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(want),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            double room = Math.max(0, hit.m_82450_().m_82554_(eye) - CLEARANCE);
            // Here out is at least 0.001, so want is at least 0.006 long and the division is
            // defined. At out 1, a wall 2.5 blocks behind leaves room 2.1, and a wall nearer than
            // 0.4 leaves the camera at the eye.
            want = want.m_82490_(room / want.m_82553_());
        }
        ((CameraInvoker) cam).sloth$setPosition(eye.m_82549_(want));
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !event.usedConfiguredFov()) return; // other FOV changes are left alone
        if (mc.f_91066_.m_92176_().m_90612_() || out < 0.001) return;
        // At full transform a 70 degree FOV becomes 70 × 1.15 = 80.5, and the result is then
        // clamped to 30..150.
        event.setFOV(Mth.m_14008_(event.getFOV() * (1.0 + (WIDER - 1.0) * out), 30, 150));
    }
}
