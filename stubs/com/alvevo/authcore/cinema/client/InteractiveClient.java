/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the client's
 * view of interactive scenes: the scene the server has this player in (Interactive.onScene,
 * installed at client setup), forgotten when the client leaves a world; while it runs, the mouse
 * buttons and the scroll are the scene's, sent to the server.
 */
package com.alvevo.authcore.cinema.client;

import com.alvevo.authcore.cinema.Interactive;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InteractiveClient {
    private static volatile String scene = "";

    private InteractiveClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        Interactive.onScene = m -> scene = m.scene();
    }

    /** Whether the server has a scene running for this player. */
    public static boolean active() {
        return !scene.isEmpty();
    }

    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Leave {
        private Leave() {
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            scene = "";
        }
    }

    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Input {
        private Input() {
        }

        /** With no screen open, the mouse buttons act on the scene, not on the world. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onButton(InputEvent.MouseButton.Pre event) {
            if (!active() || Minecraft.m_91087_().f_91080_ != null) return;
            event.setCanceled(true);
            Interactive.sendButton(event.getButton(), event.getAction() == 1);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onScroll(InputEvent.MouseScrollingEvent event) {
            if (!active()) return;
            event.setCanceled(true);
            Interactive.sendScroll(event.getScrollDelta());
        }
    }
}
