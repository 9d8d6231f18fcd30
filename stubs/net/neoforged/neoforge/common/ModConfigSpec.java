// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A tree of typed config values with defaults and comments. {@link #toToml} renders it as TOML;
 * {@link #load} reads a parsed file into the values, keeping the default for each entry that is
 * missing or invalid.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** The defaults (or the current values) with their comments, keys in definition order. */
    public CommentedConfig toToml(boolean defaults) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.tomlValue(defaults));
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        sectionComments.forEach(out::setComment);
        return out;
    }

    /** Reads every value from the parsed file; returns the dotted keys that fell back to the default. */
    public List<String> load(UnmodifiableConfig file) {
        List<String> corrected = new ArrayList<>();
        for (ConfigValue<?> v : values) {
            if (!v.load(file.getRaw(v.path))) corrected.add(String.join(".", v.path));
        }
        return corrected;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;
        private boolean worldRestart;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        /** Opens a section; a pending comment belongs to the section. */
        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            path.removeLast();
            return this;
        }

        /** Marks the next value as taking effect only on the next world start. */
        public Builder worldRestart() {
            worldRestart = true;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue), null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            EnumValue<E> v = new EnumValue<>(defaultValue);
            String allowed = String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .map(Enum::name).toList());
            return add(name, v, "Allowed Values: " + allowed);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // The newElement argument is ignored in this stub, unlike NeoForge, which uses it to
            // make the element that its config screen adds to the list.
            return add(name, new ListValue<T>(List.copyOf(defaultValue), elementValidator), null);
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("unclosed section " + path);
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(String name, V value, String note) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            value.path = List.copyOf(p);
            value.comment = comment == null ? note : note == null ? comment : comment + "\n" + note;
            value.worldRestart = worldRestart;
            comment = null;
            worldRestart = false;
            values.add(value);
            return value;
        }
    }

    /** One entry: its key path, default, comment, and the value last read from the file. */
    public abstract static class ConfigValue<T> {
        final T defaultValue;
        List<String> path;
        String comment;
        boolean worldRestart;
        private volatile T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** The loaded value, or the default before the file is read. */
        public T get() {
            // Before the file is read, this stub returns the default, unlike NeoForge, which
            // throws an IllegalStateException when a value is read before its config is loaded.
            T v = value;
            return v != null ? v : defaultValue;
        }

        /** The value read from the file, or null when the raw entry is missing or invalid. */
        abstract T convert(Object raw);

        Object toToml(T v) {
            return v;
        }

        Object tomlValue(boolean defaults) {
            return toToml(defaults ? defaultValue : get());
        }

        /** False when the entry fell back to the default. */
        boolean load(Object raw) {
            T v = raw == null ? null : convert(raw);
            value = v != null ? v : defaultValue;
            return v != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return null;
            long n = ((Number) raw).longValue();
            return n >= min && n <= max ? (int) n : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (!(raw instanceof Number n)) return null;
            double d = n.doubleValue();
            return d >= min && d <= max ? d : null;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(defaultValue);
        }

        @Override
        E convert(Object raw) {
            for (E e : defaultValue.getDeclaringClass().getEnumConstants()) {
                if (e == raw || e.name().equalsIgnoreCase(String.valueOf(raw))) return e;
            }
            return null;
        }

        @Override
        Object toToml(E v) {
            return v.name();
        }
    }

    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(defaultValue);
            this.elementValidator = elementValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> convert(Object raw) {
            if (!(raw instanceof List<?> list)) return null;
            for (Object o : list) {
                if (!elementValidator.test(o)) return null;
            }
            return List.copyOf((List<T>) list);
        }
    }
}
