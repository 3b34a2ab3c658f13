/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the chat colours and decorations the mod uses.
 */
package net.minecraft;

public enum ChatFormatting {
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BOLD('l'),
    ITALIC('o');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    /** The formatting code, e.g. "§8", as Minecraft prints it. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
