/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one run of text ready to draw, such as a
 * wrapped line.
 */
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    @Override
    public String toString() {
        return text;
    }
}
