/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the game modes.
 */
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String m_46405_() { return name().toLowerCase(Locale.ROOT); }

    /** byName, with a fallback */
    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType type : values()) if (type.m_46405_().equals(name)) return type;
        return fallback;
    }
}
