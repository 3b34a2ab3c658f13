/*
 * Registers two Brigadier command trees and carries out what they ask. The sloth branch finds
 * nearby players who carry the sloth authority and have a hand out, and lets Reach release them.
 * The limb branch turns a part name into a Ragdoll.Part and hands it to Limbs, which keeps the
 * body's state. Every command returns 1 on success and 0 when it did nothing or refused. The limb
 * commands report back to the source, while the hands command sends no message.
 */
package com.alvevo.sloth;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.alvevo.authcore.AuthData;
import com.alvevo.sloth.entity.LimbEntity;
import com.alvevo.sloth.hands.Reach;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The sloth's commands.
 * <p>
 * {@code /sloth vg hands <target>} releases the hands of every nearby
 * player carrying {@code SlothAuthority.SLOTH} who has a hand out.
 * <p>
 * {@code /auth limb take}, {@code give} and {@code reset} take limbs off a
 * body, give them back, or make it whole.
 */
public final class LimbCommand {
    private LimbCommand() {}

    /** Suggests the part names in lower case. */
    private static final SuggestionProvider<CommandSourceStack> LIMBS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(Ragdoll.Part.values())
                    .map(part -> part.name().toLowerCase(Locale.ROOT)), builder);

    /**
     * Release all hands of every player within 24 blocks of {@code target},
     * in its level, who carries the sloth authority and has a hand out.
     * Returns 1 if anyone was released, else 0.
     */
    private static int handsNeverThere(Entity target) {
        // The count only chooses the result; a target with no carrier in range gives 0, which
        // Brigadier treats as no success.
        int released = 0;
        // Walks the whole player list of the target's server, whatever the range.
        for (ServerPlayer carrier : target.m_20194_().m_6846_().m_11314_()) {
            // Carriers in another level are skipped before any distance is measured.
            if (carrier.m_9236_() != target.m_9236_()) continue;
            if (carrier.m_20270_(target) > 24.0F) continue;
            if (!AuthData.carries(carrier, SlothAuthority.SLOTH)) continue;
            boolean holding = false;
            // A hand counts as out when its slot is non-null and its state is non-zero; every hand
            // is checked, so one out is enough.
            for (Hands.Hand hand : Hands.of(carrier)) holding |= hand != null && hand.state != Hands.IDLE;
            if (!holding) continue;
            Reach.releaseAll(carrier);
            released++;
        }
        // Any count collapses to 1, so releasing two players gives the same result as releasing
        // one.
        return released > 0 ? 1 : 0;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both branches need permission level 2, checked at vg and at limb so every subcommand
        // below inherits it. Without a who argument, each limb subcommand acts on the source's own
        // player from m_81375_.
        dispatcher.register(Commands.m_82127_("sloth")
                .then(Commands.m_82127_("vg")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("hands")
                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                        .executes(context -> handsNeverThere(
                                                EntityArgument.m_91452_(context, "target")))))));

        dispatcher.register(Commands.m_82127_("auth")
                .then(Commands.m_82127_("limb")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("reset")
                                .executes(context -> reset(context.getSource(), context.getSource().m_81375_()))
                                .then(Commands.m_82129_("who", EntityArgument.m_91449_())
                                        .executes(context -> reset(context.getSource(), EntityArgument.m_91452_(context, "who")))))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(LIMBS)
                                        .executes(context -> change(context.getSource(), context.getSource().m_81375_(), StringArgumentType.getString(context, "limb"), true))
                                        .then(Commands.m_82129_("who", EntityArgument.m_91449_())
                                                .executes(context -> change(context.getSource(), EntityArgument.m_91452_(context, "who"), StringArgumentType.getString(context, "limb"), true)))))
                        .then(Commands.m_82127_("take")
                                .then(Commands.m_82129_("limb", StringArgumentType.word())
                                        .suggests(LIMBS)
                                        .executes(context -> change(context.getSource(), context.getSource().m_81375_(), StringArgumentType.getString(context, "limb"), false))
                                        .then(Commands.m_82129_("who", EntityArgument.m_91449_())
                                                .executes(context -> change(context.getSource(), EntityArgument.m_91452_(context, "who"), StringArgumentType.getString(context, "limb"), false)))))));
    }

    private static int reset(CommandSourceStack source, Entity who) {
        // Restoring clears twist and bend as well as losses, and never fails, even on a body that
        // is already whole.
        Limbs.restore(who);
        source.m_288197_(() -> Component.m_237110_("reauthsloth.command.limb.whole", who.m_5446_()), true);
        return 1;
    }

    private static int change(CommandSourceStack source, Entity who, String limb, boolean back) {
        // An unknown name fails here before any state is touched.
        Ragdoll.Part part = parse(limb);
        if (part == null) {
            source.m_81352_(Component.m_237110_("reauthsloth.command.limb.unknown", limb));
            return 0;
        }

        // The translation key uses the same lower-case form the suggestions offer, e.g.
        // reauthsloth.limb.left_arm.
        Component name = Component.m_237115_("reauthsloth.limb." + part.name().toLowerCase(Locale.ROOT));
        if (back) {
            // Giving does not check that the part was lost; giving an attached part still clears
            // its twist and bend and reports success.
            Limbs.give(who, part);
        } else {
            // Already lost: nothing to take.
            if (Limbs.hasLost(who, part)) {
                source.m_81352_(Component.m_237110_("reauthsloth.command.limb.already", who.m_5446_(), name));
                return 0;
            }
            Limbs.take(who, part);
            // Drop the severed limb at the body's middle.
            if (who instanceof LivingEntity living)
                living.m_9236_().m_7967_(LimbEntity.of(living.m_9236_(), living, part,
                        living.m_20182_().m_82520_(0.0, living.m_20206_() / 2, 0.0), Vec3.f_82478_));
        }

        // The true argument broadcasts the success message, which names the body and the part.
        source.m_288197_(() -> Component.m_237110_(back
                        ? "reauthsloth.command.limb.given" : "reauthsloth.command.limb.taken",
                who.m_5446_(), name), true);
        return 1;
    }

    private static Ragdoll.Part parse(String limb) {
        // Matching ignores case, so left_arm, LEFT_ARM and Left_Arm all find the same part; null
        // means no part has that name.
        for (Ragdoll.Part part : Ragdoll.Part.values())
            if (part.name().equalsIgnoreCase(limb)) return part;
        return null;
    }
}
