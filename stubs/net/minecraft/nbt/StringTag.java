/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an NBT string.
 */
package net.minecraft.nbt;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");

    final String data;

    private StringTag(String data) {
        this.data = data;
    }

    /** valueOf */
    public static StringTag m_129297_(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override
    public byte m_7060_() { return TAG_STRING; }

    @Override
    public StringTag m_6426_() { return this; }

    @Override
    public String toString() {
        // Always wraps the text in double quotes in this stub; Minecraft switches to single quotes
        // when a double quote comes before any single one.
        return quote(data);
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }
}
