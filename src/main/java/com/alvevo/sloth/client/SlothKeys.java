/*
 * Registers Sloth's client hooks at setup and answers whether Sloth is the authority the local
 * player has in play, judged by the "reauthsloth" namespace of the authority ids that
 * ClientMadness reports.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityKeys;
import com.alvevo.authcore.client.ClientMadness;
import com.alvevo.sloth.SlothNetwork;

import java.util.List;
import java.util.Objects;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class SlothKeys {

    private SlothKeys() {}

    /**
     * Client setup: registers the animations and the wheel, and binds the
     * taunt and power keys through Authority so that they send Sloth's input.
     */
    @Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        /**
         * Each task goes through enqueueWork instead of running in the handler itself; the two
         * keys pass the fixed codes 8 and 10, with 0, to SlothNetwork.sendInput.
         */
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(SlothAnimation::register);
            event.enqueueWork(com.alvevo.sloth.client.ClientWheel::register);
            event.enqueueWork(() -> {
                AuthorityKeys.register(AuthorityKeys.Key.TAUNT,
                        "reauthsloth", () -> SlothNetwork.sendInput(SlothNetwork.ACTION_TAUNT, 0));
                AuthorityKeys.register(AuthorityKeys.Key.POWER,
                        "reauthsloth", () -> SlothNetwork.sendInput(SlothNetwork.ACTION_POWER, 0));
            });
        }
    }

    /**
     * Null slots are not counted: a wheel of [null, Sloth] has one entry and falls through to the
     * sin and wheel scan, while [null, Sloth, another] checks only the active index, and an index
     * outside the list yields false.
     */
    public static boolean portaSloth() {
        List<Authority> ruota = ClientMadness.wheel();
        // With more than one authority on the wheel, only the active one counts.
        if (ruota.stream().filter(Objects::nonNull).count() > 1) {
            int i = ClientMadness.active();
            Authority voce = i >= 0 && i < ruota.size() ? ruota.get(i) : null;
            return voce != null && voce.id().m_135827_().equals("reauthsloth");
        }
        // Otherwise the bearer's sin, or any Sloth entry on the wheel.
        Authority sin = ClientMadness.sin();
        if (sin != null && sin.id().m_135827_().equals("reauthsloth"))
            return true;
        for (Authority entry : ClientMadness.wheel())
            if (entry != null && entry.id().m_135827_().equals("reauthsloth"))
                return true;
        return false;
    }
}
