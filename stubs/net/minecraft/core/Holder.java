/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a registered value with its key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public record Holder<T>(ResourceKey<T> key, T value) {
    public boolean is(ResourceKey<T> other) {
        return key.equals(other);
    }
}
