/*
 * Holds two client-side glow switches: a flag flipped by the /massglow command and read through
 * onMass(), and the hand glow gate, which comes from SlothClientConfig alone.
 */
package com.alvevo.sloth.client;

import com.mojang.brigadier.context.CommandContext;
import com.alvevo.sloth.SlothClientConfig;
import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side glow settings for the Mass.
 *
 * <p>Commands (client-side):
 * <ul>
 *   <li>/massglow on | off</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class MassGlow {
    private MassGlow() {}

    /**
     * Starts false until /massglow on runs, and this class does not save it anywhere.
     */
    private static boolean onMass; // client-local toggle

    static boolean onMass() {
        return onMass;
    }

    /** Gates the hand glow layer by the client config. */
    public static boolean glows(UnseenHandEntity canvas) {
        canvas.owner();
        // The result depends only on the config value, never on the entity passed in.
        return SlothClientConfig.HAND_GLOW.get();
    }

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("massglow")
                .then(Commands.m_82127_("on").executes(c -> set(c, true)))
                .then(Commands.m_82127_("off").executes(c -> set(c, false))));
    }

    private static int set(CommandContext<CommandSourceStack> ctx, boolean on) {
        onMass = on;
        ctx.getSource().m_288197_(() -> Component.m_237113_("Glow on the Mass: " + (on ? "on" : "off")), false);
        // Returning 1 tells the Brigadier dispatcher that the command succeeded.
        return 1;
    }
}
