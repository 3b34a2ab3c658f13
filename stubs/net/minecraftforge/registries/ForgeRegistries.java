/*
 * Stand-in for Forge 1.20.1 (not served): Forge's registry handles, plus the stand-in's store of what mods registered.
 */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ForgeRegistries {
    /** A registry key here (Forge has an IForgeRegistry), which DeferredRegister.create accepts. */
    public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.sounds.SoundEvent>> SOUND_EVENTS = Registries.SOUND_EVENT;

    private static final Map<ResourceLocation, Map<ResourceLocation, Object>> ENTRIES = new ConcurrentHashMap<>();
    private static final Set<ResourceKey<?>> KEYS = Collections.synchronizedSet(new LinkedHashSet<>());

    private ForgeRegistries() {
    }

    // lookup, entries and keys are not Forge's: they let the host find what mods registered.

    /** The object registered under id in that registry, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(ResourceKey<?> registry, ResourceLocation id) {
        Map<ResourceLocation, Object> entries = ENTRIES.get(registry.location());
        return entries == null ? null : (T) entries.get(id);
    }

    /** Every entry of that registry, in registration order. */
    public static Map<ResourceLocation, Object> entries(ResourceKey<?> registry) {
        Map<ResourceLocation, Object> entries = ENTRIES.getOrDefault(registry.location(), Map.of());
        synchronized (entries) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }

    /** The registries that DeferredRegisters were created for, in order of creation. */
    public static List<ResourceKey<?>> keys() {
        synchronized (KEYS) {
            return List.copyOf(new ArrayList<>(KEYS));
        }
    }

    static void addKey(ResourceKey<?> registry) {
        KEYS.add(registry);
    }

    static void put(ResourceKey<?> registry, ResourceLocation id, Object value) {
        Map<ResourceLocation, Object> entries = ENTRIES.computeIfAbsent(registry.location(),
                k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        if (entries.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + registry.location());
        }
    }
}
