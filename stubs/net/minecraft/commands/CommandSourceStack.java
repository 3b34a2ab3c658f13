/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): who runs a command: its entity (none for
 * the server console), level and permission level, and where its feedback goes.
 */
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);

    private final Entity entity;
    private final Level level;
    private final int permission;
    private final boolean silent;

    public CommandSourceStack(Entity entity, Level level, int permission) {
        this(entity, level, permission, false);
    }

    private CommandSourceStack(Entity entity, Level level, int permission, boolean silent) {
        this.entity = entity;
        this.level = level;
        this.permission = permission;
        this.silent = silent;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getEntity */
    public Entity m_81373_() { return entity; }

    /** getLevel */
    public ServerLevel m_81372_() { return (ServerLevel) level; }

    /** getServer */
    public MinecraftServer m_81377_() { return level.m_7654_(); }

    /** getPosition */
    public Vec3 m_81371_() { return entity == null ? Vec3.f_82478_ : entity.m_20182_(); }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }

    /** withPermission */
    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(entity, level, permission, silent);
    }

    /** withSuppressedOutput: no feedback */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(entity, level, permission, true);
    }

    /** sendSuccess: the feedback goes to the source only, not to the other operators. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) tell(message.get(), false);
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        if (!silent) tell(message, true);
    }

    // Feedback lands in a server player's chat, in the log for the console, nowhere for other entities.
    protected void tell(Component message, boolean failure) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else if (entity == null) {
            if (failure) LOGGER.warn(message.getString());
            else LOGGER.info(message.getString());
        }
    }

    // The name feedback uses: "Server" for the console, a player's profile name, else the display name.
    static String nameOf(Entity entity) {
        if (entity == null) return "Server";
        if (entity instanceof Player player) return player.m_36316_().getName();
        return entity.m_5446_().getString();
    }
}
