/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a registry: the keys registered in it.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> values = new LinkedHashMap<>();

    public void register(ResourceKey<T> key) {
        values.put(key, new Holder<>(key));
    }

    /** getHolderOrThrow */
    public Holder<T> m_246971_(ResourceKey<T> key) {
        Holder<T> found = values.get(key);
        if (found == null) throw new IllegalStateException("Missing key in " + key.registry() + ": " + key.location());
        return found;
    }
}
