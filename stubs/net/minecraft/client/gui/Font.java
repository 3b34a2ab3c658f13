/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the font, every character 6 pixels wide.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** width(String) */
    public int m_92895_(String text) { return text.length() * 6; }

    /** width(FormattedText) */
    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

    /** split: word-wrapped lines no wider than width (a longer word keeps a line of its own). */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && m_92895_(longer) > width) {
                    lines.add(new FormattedCharSequence(line));
                    longer = word;
                }
                line = longer;
            }
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }
}
