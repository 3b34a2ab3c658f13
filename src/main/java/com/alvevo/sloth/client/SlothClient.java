/*
 * Wires the client side of the mod at startup. On the mod bus it registers two entity renderers,
 * and during client setup it installs hooks into shared code, adds menu toggles and a sidebar, and
 * registers the tools screen. The nested Login class listens on the game bus, so both server-read
 * switches are sent again each time the client joins.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.GospelScreen;
import com.alvevo.authcore.client.MenuConfig;
import com.alvevo.authcore.client.SideBars;
import com.alvevo.authcore.sonar.SonarView;
import com.alvevo.sloth.Morph;
import com.alvevo.sloth.SlothClientConfig;
import com.alvevo.sloth.SlothMod;
import com.alvevo.sloth.SlothNetwork;
import com.alvevo.sloth.ToolsMenu;
import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SlothClient {

    private SlothClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is drawn by its own renderer, built through the constructor reference.
        event.registerEntityRenderer(SlothMod.UNSEEN_HAND.get(), UnseenHandRenderer::new);
        event.registerEntityRenderer(SlothMod.LIMB.get(), LimbEntityRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The entity reaches the client-side glow check through this hook.
        UnseenHandEntity.GLOWS = MassGlow::glows;

        // The sonar is blinded while the local player wears one of these shapes.
        SonarView.blindWhen(() -> {
            // Evaluated whenever SonarView asks. With no local player, worn is null and the sonar
            // is not blinded.
            Minecraft mc = Minecraft.m_91087_();
            ClientMorphs.Shape worn = mc.f_91074_ == null
                    ? null : ClientMorphs.of(mc.f_91074_.m_20148_());
            return worn != null
                    && (worn.type() == EntityType.f_217015_ || worn.type() == EntityType.f_20549_);
        });

        // Set only on the client, so common code never links the client classes.
        Morph.clientShape = ClientMorphs::shapeOf;

        // Both switches are read by the server, so each is sent when flipped and again on login.
        GospelScreen.addToggle(SlothClientConfig.WATCH_FOES,
                "reauthsloth.gospel.watch_foes", SlothClient::sendWatchSwitches);
        // shown only once the meter is known and past stage 0
        GospelScreen.addToggle(SlothClientConfig.WATCH_PASSIVE,
                "reauthsloth.gospel.watch_passive", SlothClient::sendWatchSwitches,
                () -> ClientMeter.known() && ClientMeter.stage > 0);

        // MenuScreens registration is queued with enqueueWork, so it runs on the main thread and
        // not during parallel setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(SlothMod.TOOLS_MENU.get(),
                (menu, inventory, title) -> new ToolsScreen((ToolsMenu) menu, inventory, title)));

        // The bar is registered with 22 and shows only while ClientMeter::known returns true.
        SideBars.register("reauthsloth:madness", 22, ClientMeter::known);

        // The section is listed only once the meter is known.
        GospelScreen.addSection("devotion", ClientMeter::known, new DevotionPage());
    }

    static void sendWatchSwitches() {
        // Each switch goes as 1.0 when on and 0.0 when off, on input 12 and input 13.
        SlothNetwork.sendInput(SlothNetwork.ACTION_WATCH_FOES,
                MenuConfig.get(SlothClientConfig.WATCH_FOES) ? 1.0 : 0.0);
        SlothNetwork.sendInput(SlothNetwork.ACTION_WATCH_STYLE,
                MenuConfig.get(SlothClientConfig.WATCH_PASSIVE) ? 1.0 : 0.0);
    }

    @Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
    public static final class Login {

        private Login() {
        }

        @SubscribeEvent
        public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
            // Resent on every login, so the server gets the current switches even when none were
            // flipped this session.
            SlothClient.sendWatchSwitches();
        }
    }
}
