/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the local
 * player's AuthData as the server last synced it (AuthNetwork.SyncMsg). Installs AuthNetwork.onSync
 * at client setup and forgets the data when the client leaves a world.
 */
package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientMadness {
    /** The last SyncMsg, or null before the first one (ClientSlots reads it too). */
    static volatile AuthNetwork.SyncMsg last;

    private ClientMadness() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        AuthNetwork.onSync = m -> last = m;
    }

    /** The bearer's sin, or null. */
    public static Authority sin() {
        AuthNetwork.SyncMsg m = last;
        return m == null ? null : AuthorityRegistry.get(m.sin());
    }

    /** The authorities on the wheel, in order (null where this client does not know the id). */
    public static List<Authority> wheel() {
        AuthNetwork.SyncMsg m = last;
        return m == null ? List.of() : m.wheel().stream().map(AuthorityRegistry::get).toList();
    }

    /** The index of the active wheel entry. */
    public static int active() {
        AuthNetwork.SyncMsg m = last;
        return m == null ? 0 : m.active();
    }

    /** Whether the player carries any authority. */
    public static boolean carries() {
        AuthNetwork.SyncMsg m = last;
        return m != null && m.carries();
    }

    public static boolean canSeeUnseen() {
        AuthNetwork.SyncMsg m = last;
        return m != null && m.canSeeUnseen();
    }

    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Leave {
        private Leave() {
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            last = null;
        }
    }
}
