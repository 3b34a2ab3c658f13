/*
 * Stand-in for Forge 1.20.1 (not served): entries a mod registers lazily when RegisterEvent fires on its bus.
 */
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<?> registryKey;
    private final String modid;
    private final Map<RegistryObject<?>, Supplier<?>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<?> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        // Forge's DeferredRegister does not record its key like this; here the record is what lets
        // ForgeRegistries.keys list this registry.
        ForgeRegistries.addKey(registryKey);
    }

    /** registryKey: a key from Registries, or ForgeRegistries.SOUND_EVENTS. */
    public static <T> DeferredRegister<T> create(ResourceKey<?> registryKey, String modid) {
        return new DeferredRegister<>(registryKey, modid);
    }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.keySet().stream().anyMatch(o -> o.id().equals(id))) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        seenRegisterEvent = true;
        entries.forEach((object, supplier) -> {
            Object value = Objects.requireNonNull(supplier.get(), () -> "Supplier for " + object.id() + " returned null");
            // Values go straight into ForgeRegistries, and each RegistryObject is filled at once,
            // instead of going through event.register as in Forge.
            ForgeRegistries.put(registryKey, object.id(), value);
            object.fill(value);
        });
    }
}
