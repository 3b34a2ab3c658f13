/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the server's command dispatcher, with the
 * vanilla commands the tests type (gamemode, effect give, summon, give, kill), and running typed
 * commands.
 */
package net.minecraft.commands;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers only gamemode, effect give, summon, kill and give, while Minecraft's dispatcher holds
 * every vanilla command.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Each mode takes at most one player target here, whereas Minecraft's gamemode accepts a
        // selector naming several players.
        LiteralArgumentBuilder<CommandSourceStack> gamemode = m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType mode : GameType.values()) {
            gamemode.then(m_82127_(mode.m_46405_())
                    .executes(c -> gameMode(c.getSource(), c.getSource().m_81375_(), mode))
                    .then(m_82129_("target", EntityArgument.m_91466_())
                            .executes(c -> gameMode(c.getSource(), EntityArgument.m_91474_(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
        // The targets argument resolves to one entity here, though Minecraft's effect give applies
        // to every entity a selector names.
        dispatcher.register(m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(m_82127_("give").then(m_82129_("targets", EntityArgument.m_91449_())
                        .then(m_82129_("effect", ResourceLocationArgument.m_106984_())
                                .executes(c -> effect(c, 30, 0, false))
                                .then(m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> effect(c, seconds(c), 0, false))
                                        .then(m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> effect(c, seconds(c), amplifier(c), false))
                                                .then(m_82129_("hideParticles", BoolArgumentType.bool())
                                                        .executes(c -> effect(c, seconds(c), amplifier(c),
                                                                BoolArgumentType.getBool(c, "hideParticles"))))))))));
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(c -> summon(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"),
                                c.getSource().m_81371_()))
                        .then(m_82129_("pos", Vec3Argument.m_120841_())
                                .executes(c -> summon(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"),
                                        Vec3Argument.m_120844_(c, "pos"))))));
        // A target is required here, while Minecraft's kill with no argument kills the source and
        // also accepts several targets.
        dispatcher.register(m_82127_("kill").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", EntityArgument.m_91449_())
                        .executes(c -> kill(c.getSource(), EntityArgument.m_91452_(c, "targets")))));
        // Gives to one player here, whereas Minecraft's give accepts a selector for several
        // players.
        dispatcher.register(m_82127_("give").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", EntityArgument.m_91466_())
                        .then(m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(c -> give(c, 1))
                                .then(m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** performPrefixedCommand */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: "
                    + e.getMessage()));
        }
        return 0;
    }

    private static int gameMode(CommandSourceStack source, ServerPlayer target, GameType mode) {
        if (!target.m_143403_(mode)) return 0;
        String name = mode.m_46405_().substring(0, 1).toUpperCase(Locale.ROOT) + mode.m_46405_().substring(1) + " Mode";
        if (target == source.m_81373_()) {
            source.m_288197_(() -> Component.m_237113_("Set own game mode to " + name), true);
        } else {
            target.m_213846_(Component.m_237113_("Your game mode has been updated to " + name));
            String who = CommandSourceStack.nameOf(target);
            source.m_288197_(() -> Component.m_237113_("Set " + who + "'s game mode to " + name), true);
        }
        return 1;
    }

    private static int seconds(CommandContext<CommandSourceStack> c) {
        return IntegerArgumentType.getInteger(c, "seconds");
    }

    private static int amplifier(CommandContext<CommandSourceStack> c) {
        return IntegerArgumentType.getInteger(c, "amplifier");
    }

    private static int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier, boolean hideParticles)
            throws CommandSyntaxException {
        Entity target = EntityArgument.m_91452_(c, "targets");
        String id = ResourceLocationArgument.m_107011_(c, "effect").toString();
        MobEffect effect = MobEffects.ALL.stream().filter(e -> e.id().equals(id)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown effect: " + id));
        if (!(target instanceof LivingEntity living)
                || !living.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier, false, !hideParticles))) {
            throw new CommandSyntaxException(
                    "Unable to apply this effect (target is either immune to effects, or has something stronger)");
        }
        String who = CommandSourceStack.nameOf(target);
        c.getSource().m_288197_(() -> Component.m_237113_("Applied effect " + id + " to " + who), true);
        return 1;
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 at) throws CommandSyntaxException {
        EntityType<?> type = EntityType.m_20632_(id.toString()).orElseThrow(
                () -> new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'"));
        ServerLevel level = source.m_81372_();
        Entity entity = type.canSummon() ? type.m_20615_(level) : null;
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        float yaw = level.f_46441_.m_188501_() * 360f;
        entity.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        level.m_7967_(entity);
        source.m_288197_(() -> Component.m_237113_("Summoned new " + id), true);
        return 1;
    }

    private static int kill(CommandSourceStack source, Entity target) {
        target.m_6074_();
        source.m_288197_(() -> Component.m_237113_("Killed " + CommandSourceStack.nameOf(target)), true);
        return 1;
    }

    // Whole stacks into the inventory; what does not fit is dropped at the player's feet.
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(c, "targets");
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "item");
        Item item = Items.byId(id.toString());
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        for (int left = count; left > 0; left -= item.maxStack()) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.maxStack()));
            if (target.m_150109_().m_36054_(stack)) continue;
            ItemEntity dropped = new ItemEntity(target.m_9236_(), target.m_20185_(), target.m_20186_(),
                    target.m_20189_(), stack);
            dropped.m_32010_(0);
            target.m_9236_().m_7967_(dropped);
        }
        String who = CommandSourceStack.nameOf(target);
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + item.id + "] to " + who), true);
        return 1;
    }
}
