/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's game
 * bus handlers (the per-player tick: held slots, madness, sync; the server tick; login, logout and
 * respawn) and the /auth bind and /auth unbind commands.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Plough;
import com.alvevo.authcore.cinema.Interactive;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.world.TempBlocks;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ReAuthCore.MOD_ID)
public final class CoreEvents {
    /** The game rule that lets madness move in a world (with CoreConfig.MADNESS). */
    public static final GameRules.Key MADNESS_RULE = new GameRules.Key(true);

    private CoreEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Abilities.tickHeld(player);
        Madness.tick(player);
        AuthNetwork.tick(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) TempBlocks.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AuthNetwork.sync(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Abilities.forget(event.getEntity());
        AuthNetwork.forget(event.getEntity());
        Interactive.forget(event.getEntity());
        Plough.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Abilities.forget(event.getOriginal());
        // A body that died comes back whole.
        if (event.isWasDeath()) VoxelDamageManager.resetServerState(event.getEntity().m_20148_());
        AuthNetwork.changed(event.getEntity());
    }

    // -------- commands --------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** /auth bind player authority and /auth unbind player, permission 2. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("auth")
                .then(Commands.m_82127_("bind").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("authority", ResourceLocationArgument.m_106984_())
                                        .executes(context -> bind(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"),
                                                ResourceLocationArgument.m_107011_(context, "authority"))))))
                .then(Commands.m_82127_("unbind").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> unbind(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"))))));
    }

    private static int bind(CommandSourceStack source, ServerPlayer player, ResourceLocation id) {
        Authority authority = AuthorityRegistry.get(id);
        if (authority == null) {
            source.m_81352_(Component.m_237113_("Unknown authority: " + id));
            return 0;
        }
        AuthData.bind(player, authority);
        AuthNetwork.sync(player);
        String name = player.m_36316_().getName();
        source.m_288197_(() -> Component.m_237113_("Bound " + name + " to " + authority.name().getString()), true);
        return 1;
    }

    private static int unbind(CommandSourceStack source, ServerPlayer player) {
        String name = player.m_36316_().getName();
        if (!AuthData.unbind(player)) {
            source.m_81352_(Component.m_237113_(name + " is not bound to any authority"));
            return 0;
        }
        AuthNetwork.sync(player);
        source.m_288197_(() -> Component.m_237113_(name + " is no longer bound"), true);
        return 1;
    }
}
