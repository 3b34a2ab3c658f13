/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a registry of values by key.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> values = new LinkedHashMap<>();

    public void register(ResourceKey<T> key, T value) {
        values.put(key, new Holder<>(key, value));
    }

    /** getHolderOrThrow */
    public Holder<T> m_246971_(ResourceKey<T> key) {
        Holder<T> found = values.get(key);
        if (found == null) throw new IllegalStateException("Missing key in " + key.registry() + ": " + key.location());
        return found;
    }
}
