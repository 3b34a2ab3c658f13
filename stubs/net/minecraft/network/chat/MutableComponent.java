/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a chat text that carries its formatting.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /** the literal text, or null for a translation */
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    /** withStyle, several at once */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        Collections.addAll(this.formats, formats);
        return this;
    }

    @Override
    public String getString() {
        return literal != null ? literal : format(Language.m_128107_().m_6834_(key), args);
    }

    /** A template that cannot be filled is shown as it is, as Minecraft does. */
    private static String format(String template, Object[] args) {
        Matcher m = ARGUMENT.matcher(template);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            String conversion = m.group(2);
            if (conversion.equals("%") && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!conversion.equals("s") && !conversion.equals("d")) return template;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(template, last, template.length()).toString();
    }

    /** The text with its formatting codes in front, e.g. "§5§oText". */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (ChatFormatting format : formats) out.append(format);
        return out.append(getString()).toString();
    }
}
