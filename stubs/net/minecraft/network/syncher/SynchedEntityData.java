/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an entity's values that the client sees;
 * the host copies them to the client's copy of the entity.
 */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> COUNTS = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /** defineId: ids count up per class, after those of its superclasses; values are kept untyped. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = COUNTS.merge(owner, 1, Integer::sum) + 100 * depth(owner);
        return new EntityDataAccessor<>(id);
    }

    private static int depth(Class<?> type) {
        int d = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) d++;
        return d;
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.putIfAbsent(key.id(), value) != null) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { return (T) values.get(key.id()); }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    public void copyFrom(SynchedEntityData other) { values.putAll(other.values); }
}
