/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a registered entry, by its key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public record Holder<T>(ResourceKey<T> key) {
    public boolean is(ResourceKey<T> other) {
        return key.equals(other);
    }
}
