/*
 * Stand-in for Forge 1.20.1 (not served): a config spec of typed values, built once and filled from a TOML file.
 */
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.SimpleToml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> tableComments;
    private volatile boolean loaded;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> tableComments) {
        this.values = List.copyOf(values);
        this.tableComments = tableComments;
    }

    /** Called by the loader (Forge takes a NightConfig config here): read values by dotted key, bad ones fall back to the default. */
    public void acceptConfig(Map<String, Object> read, Path file) {
        for (ConfigValue<?> value : values) {
            value.accept(read.get(String.join(".", value.path)));
        }
        this.file = file;
        loaded = true;
    }

    /** Writes every current value, with its comments, back to the file it was loaded from. */
    public void save() {
        if (!loaded) {
            throw new IllegalStateException("Cannot save config value before config is loaded.");
        }
        Map<List<String>, List<ConfigValue<?>>> tables = new LinkedHashMap<>();
        tables.put(List.of(), new ArrayList<>());
        for (ConfigValue<?> value : values) {
            tables.computeIfAbsent(value.path.subList(0, value.path.size() - 1), k -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        tables.forEach((table, members) -> {
            if (!table.isEmpty()) {
                comment(out, tableComments.get(table));
                out.append('[').append(String.join(".", table)).append("]\n");
            }
            for (ConfigValue<?> value : members) {
                comment(out, value.comment);
                out.append(value.path.get(value.path.size() - 1)).append(" = ").append(SimpleToml.literal(value.value)).append('\n');
            }
            out.append('\n');
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void comment(StringBuilder out, String[] lines) {
        for (String line : lines == null ? new String[0] : lines) {
            out.append("# ").append(line).append('\n');
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> tableComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        /** Comment lines for the next value or table. */
        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            tableComments.put(List.copyOf(path), comment);
            comment = new String[0];
            return this;
        }

        /** Pops one path element, as Forge does (push("a.b") needs two pops). */
        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than are on the stack");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue, comment));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, comment, min, max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Builder has unbalanced push/pop: " + path);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(values, tableComments);
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private List<String> path(String key) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(key.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private final Function<Object, T> convert;
        private ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment, Function<Object, T> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.convert = convert;
        }

        /** The loaded value; like Forge, it throws before the config is loaded. */
        @Override
        public T get() {
            checkLoaded();
            return value;
        }

        public void set(T newValue) {
            checkLoaded();
            value = newValue;
        }

        /** Saves the whole config file. */
        public void save() {
            checkLoaded();
            spec.save();
        }

        private void checkLoaded() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
        }

        private void accept(Object raw) {
            T converted = raw == null ? null : convert.apply(raw);
            if (raw != null && converted == null) {
                LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.",
                        String.join(".", path), raw, defaultValue);
            }
            // A missing or rejected value falls back to the default only in memory and nothing is
            // written back, unlike Forge, which corrects the file and saves it on load.
            value = converted == null ? defaultValue : converted;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String[] comment, int min, int max) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Long l && l >= min && l <= max ? l.intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        /** An integer in the file is taken as a double. */
        DoubleValue(List<String> path, double defaultValue, String[] comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Long || raw instanceof Double
                    ? inRange(((Number) raw).doubleValue(), min, max) : null);
        }

        private static Double inRange(double d, double min, double max) {
            return d >= min && d <= max ? d : null;
        }
    }
}
