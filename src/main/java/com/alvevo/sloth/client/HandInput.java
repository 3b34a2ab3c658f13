/*
 * Routes hand controls on the client: each tick the use key is polled and a change in its state is
 * sent to the server, while scroll, interaction and key events are cancelled or let through
 * depending on engaged() and the palm state. The chosen gesture goes out through
 * SlothNetwork.sendInput as a numeric code with an amount. The only state kept is the last squeeze
 * sent, which pollSqueeze reads and writes.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.cinema.client.InteractiveClient;
import com.alvevo.authcore.client.ClientMadness;
import com.alvevo.sloth.SlothNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Redirects the player's use, attack, pick, scroll and inventory keys to the hands while they are engaged,
 * sending each gesture to the server as an input.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class HandInput {
    /**
     * Last squeeze state sent to the server; it starts false, so no release goes out until a press
     * has.
     */
    private static boolean squeezing;

    private HandInput() {}

    /** Whether keys go to the hands: while carrying, outside an interactive scene, and when pullable or drawing. */
    private static boolean engaged() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is engaged until both client fields are set, which also guards the f_91074_
        // dereference below.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        if (!ClientMadness.carries()) return false;
        if (InteractiveClient.active()) return false;
        return ClientHands.pullable(mc.f_91074_.m_20148_()) || drawing();
    }

    private static boolean drawing() {
        return ClientModes.isOn(SlothNetwork.MODE_BREAK) || ClientModes.isOn(SlothNetwork.MODE_BUILD);
    }

    /** Send a press and release only when the squeeze changes, so a held key is one click each way. */
    private static void pollSqueeze() {
        Minecraft mc = Minecraft.m_91087_();
        // Holding use while on the palm squeezes too.
        boolean down = (engaged() || ClientMove.onPalm()) && mc.f_91066_.f_92096_.m_90857_();
        // An unchanged state sends nothing; if engagement ends while the key is still held, down
        // turns false and a release (7) goes out.
        if (down == squeezing) return;
        squeezing = down;
        SlothNetwork.sendInput(down ? SlothNetwork.ACTION_GRIP : SlothNetwork.ACTION_GRIP_END, 0.0);
    }

    /** The squeeze is polled once per tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; keeping only END gives one poll per tick.
        if (event.phase == TickEvent.Phase.END) pollSqueeze();
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (!engaged()) return;
        // Mode 3 keeps the vanilla scroll.
        if (ClientModes.isOn(SlothNetwork.MODE_BUILD)) return;
        // Sneaking keeps the vanilla scroll too.
        if (Minecraft.m_91087_().f_91074_.m_6144_()) return;
        // The checks above run before cancelling, so in those cases vanilla scrolling still
        // happens; a delta of 1.0 is sent as 0.9.
        event.setCanceled(true);
        // The scroll delta, scaled, is sent as the amount.
        SlothNetwork.sendInput(SlothNetwork.ACTION_EXTEND, event.getScrollDelta() * 0.9);
    }

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        // Attacks are swallowed while on the palm.
        if (event.isAttack() && ClientMove.onPalm()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        if (!engaged()) return;
        Minecraft mc = Minecraft.m_91087_();

        if (event.isAttack()) {
            // Attacks are cancelled without a swing.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
        else if (event.isPickBlock()) {
            event.setCanceled(true);
            SlothNetwork.sendInput(SlothNetwork.ACTION_RELEASE, 0.0);
        }
        else if (event.isUseItem()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            SlothNetwork.sendInput(SlothNetwork.ACTION_RIGHT, 0.0);
        }
        // While drawing, every interaction key is swallowed.
        if (drawing()) event.setCanceled(true);
    }

    // A press of the inventory key with no screen open is reported to the server.
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Only action 1, the GLFW press code, counts; repeats and releases are ignored.
        if (event.getAction() != 1) return;
        if (event.getKey() != mc.f_91066_.f_92089_.getKey().m_84873_()) return;
        SlothNetwork.sendInput(SlothNetwork.ACTION_STRUGGLE, 0.0);
    }
}
