/*
 * Keeps the glow flag on exactly the living entities near the local player's reaching hands,
 * recomputed at the end of every client tick. LIT remembers which entities this class switched on.
 * Each tick can then turn off those that left reach, and douse can clear them all once the world,
 * the player or portaSloth is gone.
 */
package com.alvevo.sloth.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes living entities near the player's reaching hands glow, using vanilla's glowing
 * outline, so they read as grab targets.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class GrabHighlight {
    /** Radius around each hand that counts as within reach. */
    private static final double NEAR = 1.6;

    /**
     * Carried between ticks; only this class adds to it.
     */
    private static final Set<LivingEntity> LIT = new HashSet<>();

    private GrabHighlight() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            douse();
            return;
        }
        if (!SlothKeys.portaSloth()) {
            douse();
            return;
        }
        Set<LivingEntity> wanted = new HashSet<>();
        for (ClientHands.Hand hand : ClientHands.reaching(mc.f_91074_.m_20148_())) {
            Vec3 at = hand.at(mc.f_91074_, 1f);
            // Inflating a point box by NEAR gives a cube 3.2 on a side, so its corners reach
            // further than the radius.
            AABB around = new AABB(at, at).m_82400_(NEAR);
            for (LivingEntity candidate : mc.f_91073_.m_45976_(LivingEntity.class, around)) {
                if (candidate != mc.f_91074_) wanted.add(candidate);
            }
        }
        // Turns off first and skips entities still wanted, so ones that stay in reach are never
        // toggled.
        for (LivingEntity lit : LIT) {
            if (!wanted.contains(lit)) lit.m_146915_(false);
        }
        for (LivingEntity target : wanted) {
            target.m_146915_(true);
        }
        LIT.clear();
        LIT.addAll(wanted);
    }

    private static void douse() {
        for (LivingEntity lit : LIT) {
            lit.m_146915_(false);
        }
        LIT.clear();
    }
}
