/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a fixed-size list that holds no nulls.
 */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * clear throws here on a non-empty list, while Minecraft's resets every slot to the fill.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(int size, E fill) {
        items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
    }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        return new NonNullList<>(size, fill);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int i, E value) {
        E was = (E) items[i];
        items[i] = Objects.requireNonNull(value);
        return was;
    }

    @Override
    public int size() { return items.length; }
}
