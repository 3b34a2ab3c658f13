/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the client's
 * view of interactive scenes: the scene the server has this player in (Interactive.onScene,
 * installed at client setup), forgotten when the client leaves a world.
 */
package com.alvevo.authcore.cinema.client;

import com.alvevo.authcore.cinema.Interactive;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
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
}
