/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a single entity or player argument: @s,
 * @p, a player's name or an entity's UUID, resolved against the source when the command runs.
 */
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean playersOnly;

    private EntityArgument(boolean playersOnly) {
        this.playersOnly = playersOnly;
    }

    /** entity */
    public static EntityArgument m_91449_() { return new EntityArgument(false); }

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(true); }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Entity found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found == null) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Entity found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String what = playersOnly ? "player" : "entity";
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader.getString(), start);
            char kind = reader.read();
            if (kind == 's' || kind == 'p') return new Selector(kind, null, null);
            reader.setCursor(start);
            if (kind == 'a' || kind == 'e') {
                throw new CommandSyntaxException("Only one " + what
                        + " is allowed, but the provided selector allows more than one", reader.getString(), start);
            }
            throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
        }
        String token = reader.readUnquotedString();
        try {
            return new Selector('u', null, UUID.fromString(token));
        } catch (IllegalArgumentException notUuid) {
            if (!token.isEmpty() && token.length() <= 16) return new Selector('n', token, null);
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
    }

    // @s, @p, a name ('n') or a UUID ('u'); find gives the entity meant, or null.
    public record Selector(char kind, String name, UUID uuid) {
        Entity find(CommandSourceStack source) {
            if (kind == 's') return source.m_81373_();
            MinecraftServer server = source.m_81377_();
            if (server == null) return null;
            if (kind == 'n') return server.m_6846_().byName(name);
            if (kind == 'u') {
                for (ServerLevel level : server.m_129785_()) {
                    Entity found = level.m_8791_(uuid);
                    if (found != null) return found;
                }
                return null;
            }
            Vec3 at = source.m_81371_();
            ServerPlayer nearest = null;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.m_9236_() != source.m_81372_()) continue;
                if (nearest == null || player.m_20238_(at) < nearest.m_20238_(at)) nearest = player;
            }
            return nearest;
        }
    }
}
