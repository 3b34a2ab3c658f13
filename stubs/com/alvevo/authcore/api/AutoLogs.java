/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: chat lines to a
 * player (also kept in the log at debug) and formatted log lines.
 */
package com.alvevo.authcore.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AutoLogs {
    private static final Logger LOGGER = LoggerFactory.getLogger("reauthcore");

    private AutoLogs() {
    }

    /** A system chat line to the player. */
    public static void chat(ServerPlayer player, Component message) {
        LOGGER.debug("[chat -> {}] {}", player.m_36316_().getName(), message.getString());
        player.m_213846_(message);
    }

    /** logger.info with slf4j {} placeholders. */
    public static void info(Logger logger, String format, Object... args) {
        logger.info(format, args);
    }
}
