/*
 * Stand-in for Forge 1.20.1 (not served): a reference to an object a DeferredRegister will register.
 */
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** Throws NullPointerException until the registry event has run. */
    @Override
    public T get() {
        T present = value;
        Objects.requireNonNull(present, () -> "Registry Object not present: " + id);
        return present;
    }

    ResourceLocation id() {
        return id;
    }

    @SuppressWarnings("unchecked")
    void fill(Object registered) {
        value = (T) registered;
    }
}
