/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an NBT list, whose elements share one type.
 */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    /** the element type, TAG_END while the list is empty */
    byte type = TAG_END;

    public ListTag() {
    }

    @Override
    public Tag get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int i, Tag tag) {
        check(tag);
        return items.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag);
        items.add(i, tag);
        type = tag.m_7060_();
    }

    @Override
    public Tag remove(int i) {
        Tag gone = items.remove(i);
        if (items.isEmpty()) type = TAG_END;
        return gone;
    }

    private void check(Tag tag) {
        if (tag.m_7060_() == TAG_END) throw new UnsupportedOperationException("Trying to add an end tag to a list");
        if (type != TAG_END && tag.m_7060_() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    /** getString: the i-th string, "" when out of range */
    public String m_128778_(int i) {
        if (i < 0 || i >= items.size()) return "";
        Tag tag = items.get(i);
        // For an element that is not a string, this stub gives the element's SNBT text, whereas
        // Minecraft's ListTag.getString gives "".
        return tag instanceof StringTag s ? s.data : tag.toString();
    }

    @Override
    public byte m_7060_() { return TAG_LIST; }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.items.add(tag.m_6426_());
        copy.type = type;
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(',');
            out.append(items.get(i));
        }
        return out.append(']').toString();
    }
}
