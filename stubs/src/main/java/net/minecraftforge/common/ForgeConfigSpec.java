/* Stand-in for Forge's ForgeConfigSpec: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

/**
 * A config layout built once by a {@link Builder}: each value has a path, a default and a test.
 * Its values live in a night-config {@link CommentedConfig} the host hands over with
 * {@link #setConfig}; loading corrects that config against the layout.
 */
public class ForgeConfigSpec {
    /** Leaves are {@link ValueSpec}s; sub-levels are configs. */
    private final Config spec;
    /** The same tree with {@link ConfigValue} leaves. */
    private final Config values;
    private final Map<List<String>, String> levelComments;
    private volatile CommentedConfig childConfig;
    /** Bumped on every load and set, so values know their cached reading is stale. */
    private volatile int generation;

    private ForgeConfigSpec(Config spec, Config values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    /** The layout: {@link ValueSpec} leaves under sub-configs for the pushed levels. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The layout with {@link ConfigValue} leaves. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** The comment given before the level at this path was pushed, or null. */
    public String getLevelComment(List<String> path) {
        return levelComments.get(path);
    }

    /** The translation key of the level at this path; the mod gives none, so null. */
    public String getLevelTranslationKey(List<String> path) {
        return null;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /**
     * Host hook: makes this config the spec's storage (null unloads it). It is corrected first:
     * unknown entries go, numbers out of range are clamped into it, missing values or values of
     * the wrong type take their defaults, and comments are written. A file config is then saved.
     */
    public void setConfig(CommentedConfig config) {
        if (config != null) {
            correct(config);
        }
        childConfig = config;
        generation++;
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    /** Corrects a config against the layout; returns how many entries were changed. */
    public int correct(CommentedConfig config) {
        return correct(spec, config, new ArrayList<>());
    }

    /** Writes the values to the file they were loaded from. */
    public void save() {
        CommentedConfig config = childConfig;
        if (config == null) {
            throw new IllegalStateException("Cannot save a config spec that is not loaded");
        }
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    private int correct(UnmodifiableConfig level, CommentedConfig target, List<String> path) {
        int changed = 0;
        Map<String, Object> present = target.valueMap();
        for (String key : new ArrayList<>(present.keySet())) {
            if (!level.valueMap().containsKey(key)) {
                target.remove(List.of(key));
                changed++;
            }
        }
        for (Map.Entry<String, Object> entry : level.valueMap().entrySet()) {
            List<String> key = List.of(entry.getKey());
            path.add(entry.getKey());
            Object raw = present.get(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig sub) {
                CommentedConfig child;
                if (raw instanceof CommentedConfig existing) {
                    child = existing;
                } else {
                    child = target.createSubConfig();
                    target.set(key, child);
                    changed++;
                }
                changed += correct(sub, child, path);
                String comment = levelComments.get(path);
                if (comment != null) target.setComment(key, comment);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                Object fixed = valueSpec.correct(raw);
                if (!Objects.equals(raw, fixed)) {
                    target.set(key, fixed);
                    changed++;
                }
                target.setComment(key, valueSpec.fileComment());
            }
            path.remove(path.size() - 1);
        }
        return changed;
    }

    private static Config newConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    /** How one kind of value is read from, checked against and written to the stored config. */
    private interface Kind {
        /** The raw config value in stored form, or null when it is not of this kind. */
        Object normalize(Object raw);

        default boolean valid(Object stored) {
            return true;
        }

        /** A stored value that failed {@link #valid} made valid, or null to use the default. */
        default Object repair(Object stored) {
            return null;
        }

        default Object toStored(Object value) {
            return value;
        }

        /** The typed value of a stored one, or null when it cannot be read. */
        default Object fromStored(Object stored) {
            return normalize(stored);
        }

        /** The line the file shows under the comment, or null. */
        default String describe() {
            return null;
        }
    }

    private record OfClass(Class<?> type) implements Kind {
        public Object normalize(Object raw) {
            return type.isInstance(raw) ? raw : null;
        }
    }

    private record IntRange(int min, int max) implements Kind {
        public Object normalize(Object raw) {
            if (raw instanceof Integer i) return i;
            if ((raw instanceof Long || raw instanceof Short || raw instanceof Byte)
                    && ((Number) raw).longValue() == ((Number) raw).intValue()) {
                return ((Number) raw).intValue();
            }
            return null;
        }

        public boolean valid(Object stored) {
            int v = (Integer) stored;
            return v >= min && v <= max;
        }

        public Object repair(Object stored) {
            return Math.max(min, Math.min(max, (Integer) stored));
        }

        public String describe() {
            return "Range: " + min + " ~ " + max;
        }
    }

    private record DoubleRange(double min, double max) implements Kind {
        public Object normalize(Object raw) {
            return raw instanceof Number n ? (Object) n.doubleValue() : null;
        }

        public boolean valid(Object stored) {
            double v = (Double) stored;
            return v >= min && v <= max;
        }

        public Object repair(Object stored) {
            return Math.max(min, Math.min(max, (Double) stored));
        }

        public String describe() {
            return "Range: " + min + " ~ " + max;
        }
    }

    /** Enums are stored by name and read back ignoring case. */
    private record EnumKind(Class<? extends Enum<?>> type) implements Kind {
        public Object normalize(Object raw) {
            Enum<?> constant = constant(raw);
            return constant == null ? null : constant.name();
        }

        public Object toStored(Object value) {
            return ((Enum<?>) value).name();
        }

        public Object fromStored(Object stored) {
            return constant(stored);
        }

        private Enum<?> constant(Object raw) {
            if (type.isInstance(raw)) return (Enum<?>) raw;
            if (raw instanceof String name) {
                for (Enum<?> c : type.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(name.trim())) return c;
                }
            }
            return null;
        }

        public String describe() {
            return "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name)
                    .collect(Collectors.joining(", "));
        }
    }

    /** A list whose every element must pass the test; a list with bad elements loses them. */
    private record ListKind(Predicate<Object> element) implements Kind {
        public Object normalize(Object raw) {
            return raw instanceof List<?> ? raw : null;
        }

        public boolean valid(Object stored) {
            return ((List<?>) stored).stream().allMatch(element);
        }

        public Object repair(Object stored) {
            return ((List<?>) stored).stream().filter(element).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /** The layout's entry for one value: its comment, default and test. */
    public static class ValueSpec {
        private final String comment;
        private final Supplier<?> defaultSupplier;
        private final Kind kind;

        private ValueSpec(String comment, Supplier<?> defaultSupplier, Kind kind) {
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.kind = kind;
        }

        public String getComment() {
            return comment;
        }

        /** The mod gives no translation keys, so null. */
        public String getTranslationKey() {
            return null;
        }

        /** Whether this value would be kept as it is when loaded. */
        public boolean test(Object value) {
            Object stored = value == null ? null : kind.normalize(value);
            return stored != null && kind.valid(stored);
        }

        /** The value to store for this raw one: itself if valid, else repaired, else the default. */
        Object correct(Object raw) {
            Object stored = raw == null ? null : kind.normalize(raw);
            if (stored != null) {
                if (kind.valid(stored)) return stored;
                Object repaired = kind.repair(stored);
                if (repaired != null) return repaired;
            }
            return kind.toStored(defaultSupplier.get());
        }

        String fileComment() {
            String range = kind.describe();
            if (range == null) return comment;
            return comment == null ? range : comment + "\n" + range;
        }
    }

    /** A live handle on one value of a built spec. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final ValueSpec valueSpec;
        private ForgeConfigSpec spec;
        private T cached;
        private int cachedGeneration = -1;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, ValueSpec valueSpec) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.valueSpec = valueSpec;
        }

        /** @throws IllegalStateException before the spec is loaded */
        @SuppressWarnings("unchecked")
        public T get() {
            ForgeConfigSpec owner = loadedSpec();
            int now = owner.generation;
            if (cachedGeneration != now) {
                Object raw = owner.childConfig.get(path);
                Object value = raw == null ? null : valueSpec.kind.fromStored(raw);
                cached = value == null ? getDefault() : (T) value;
                cachedGeneration = now;
            }
            return cached;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Stores a new value; the spec's save writes it to the file. */
        public void set(T value) {
            ForgeConfigSpec owner = loadedSpec();
            owner.childConfig.set(path, valueSpec.kind.toStored(value));
            owner.generation++;
        }

        private ForgeConfigSpec loadedSpec() {
            ForgeConfigSpec owner = spec;
            if (owner == null || owner.childConfig == null) {
                throw new IllegalStateException("Cannot use config value " + String.join(".", path)
                        + " before its config is loaded");
            }
            return owner;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier, ValueSpec valueSpec) {
            super(path, defaultSupplier, valueSpec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, ValueSpec valueSpec) {
            super(path, defaultSupplier, valueSpec);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, ValueSpec valueSpec) {
            super(path, defaultSupplier, valueSpec);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, Supplier<T> defaultSupplier, ValueSpec valueSpec) {
            super(path, defaultSupplier, valueSpec);
        }
    }

    /** Lays a spec out: push/pop open and close levels, a comment applies to the next level or value. */
    public static class Builder {
        private final Config spec = newConfig();
        private final Config values = newConfig();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop a config level when none is pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> at = at(split(path));
            return add(new BooleanValue(at, () -> defaultValue, spec(() -> defaultValue, new OfClass(Boolean.class))));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            List<String> at = at(split(path));
            return add(new ConfigValue<>(at, () -> defaultValue, spec(() -> defaultValue, new OfClass(defaultValue.getClass()))));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(defaultValue, min, max, path);
            List<String> at = at(split(path));
            return add(new IntValue(at, () -> defaultValue, spec(() -> defaultValue, new IntRange(min, max))));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(defaultValue, min, max, path);
            List<String> at = at(split(path));
            return add(new DoubleValue(at, () -> defaultValue, spec(() -> defaultValue, new DoubleRange(min, max))));
        }

        @SuppressWarnings("unchecked")
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            List<String> at = at(split(path));
            Class<V> type = (Class<V>) defaultValue.getDeclaringClass();
            return add(new EnumValue<>(at, () -> defaultValue, spec(() -> defaultValue, new EnumKind(type))));
        }

        /** A list whose elements must each pass {@code elementValidator}; it may be empty. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            List<String> at = at(path);
            return add(new ConfigValue<>(at, defaultSupplier, spec(defaultSupplier, new ListKind(elementValidator))));
        }

        /** @throws IllegalArgumentException when a pushed level was never popped */
        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("Config levels left open: " + currentPath);
            }
            ForgeConfigSpec built = new ForgeConfigSpec(spec, values, Map.copyOf(levelComments));
            for (ConfigValue<?> value : made) {
                value.spec = built;
            }
            return built;
        }

        private ValueSpec spec(Supplier<?> defaultSupplier, Kind kind) {
            ValueSpec valueSpec = new ValueSpec(comment, defaultSupplier, kind);
            comment = null;
            return valueSpec;
        }

        private <V extends ConfigValue<?>> V add(V made) {
            ConfigValue<?> value = made;
            if (spec.contains(value.path)) {
                throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.path));
            }
            spec.set(value.path, value.valueSpec);
            values.set(value.path, value);
            this.made.add(value);
            return made;
        }

        private List<String> at(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static <N extends Comparable<N>> void checkRange(N value, N min, N max, String path) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Bad range or default for " + path + ": " + value
                        + " in " + min + " ~ " + max);
            }
        }
    }
}
