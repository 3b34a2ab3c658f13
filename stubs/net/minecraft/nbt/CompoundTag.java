/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an NBT compound, a map from keys to tags.
 */
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    /** put: returns the tag it replaced, or null */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new Value(TAG_LONG, value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, new Value(TAG_FLOAT, value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, new Value(TAG_DOUBLE, value));
    }

    /** putBoolean: stored as a byte, 1 or 0 */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new Value(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    /** putIntArray: keeps the array itself, as Minecraft does */
    public void m_128385_(String key, int[] value) {
        tags.put(key, new Value(TAG_INT_ARRAY, value));
    }

    /** putLongArray: keeps the array itself */
    public void m_128388_(String key, long[] value) {
        tags.put(key, new Value(TAG_LONG_ARRAY, value));
    }

    /** putUUID: four ints, most significant first */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        m_128385_(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** hasUUID: an int array of four under the key */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] ints && ints.length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("No UUID stored under " + key);
        int[] ints = (int[]) ((Value) tags.get(key)).value;
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : 0;
    }

    /** getInt: 0 when absent */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** getFloat */
    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    /** getBoolean: a non-zero byte */
    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    /** getString: "" when absent */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.data : "";
    }

    /** getIntArray: the stored array itself, or an empty one */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] ints ? ints : new int[0];
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof long[] longs ? longs : new long[0];
    }

    /** getCompound: a new empty compound, not inserted, when absent */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: empty when absent or holding another element type */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.type == type)) return list;
        return new ListTag();
    }

    @Override
    public byte m_7060_() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    /** SNBT, keys sorted */
    @Override
    public String toString() {
        return new TreeMap<>(tags).entrySet().stream()
                .map(e -> (SIMPLE_KEY.matcher(e.getKey()).matches() ? e.getKey() : StringTag.quote(e.getKey()))
                        + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** A number or a number array. */
    private record Value(byte id, Object value) implements Tag {
        @Override
        public byte m_7060_() { return id; }

        @Override
        public Value m_6426_() {
            if (value instanceof int[] ints) return new Value(id, ints.clone());
            if (value instanceof long[] longs) return new Value(id, longs.clone());
            return this;
        }

        @Override
        public String toString() {
            return switch (id) {
                case TAG_BYTE -> value + "b";
                case TAG_LONG -> value + "L";
                case TAG_FLOAT -> value + "f";
                case TAG_DOUBLE -> value + "d";
                case TAG_INT_ARRAY -> Arrays.stream((int[]) value).mapToObj(String::valueOf)
                        .collect(Collectors.joining(",", "[I;", "]"));
                case TAG_LONG_ARRAY -> Arrays.stream((long[]) value).mapToObj(l -> l + "L")
                        .collect(Collectors.joining(",", "[L;", "]"));
                default -> String.valueOf(value);
            };
        }
    }
}
