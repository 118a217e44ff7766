// Stand-in for NeoForge's ModConfigSpec: named, commented config values with defaults and ranges.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public void resetToDefaults() {
        values.forEach(ConfigValue::reset);
    }

    /**
     * Sets every value from the text read from a file. Returns true when a value was missing,
     * unparseable or out of range and was set to its default instead.
     */
    public boolean load(Map<String, String> raw) {
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            String text = raw.get(value.name);
            if (text == null || !value.accept(text)) {
                value.reset();
                corrected = true;
            }
        }
        return corrected;
    }

    /** The file text: each value's comment lines, then {@code name = value}. */
    public String toToml() {
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            for (String line : value.comments) {
                out.append("# ").append(line).append('\n');
            }
            out.append(value.name).append(" = ").append(value.get()).append("\n\n");
        }
        return out.toString();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> pendingComments = new ArrayList<>();

        /** The comment goes above the next value defined. */
        public Builder comment(String comment) {
            pendingComments.add(comment);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, takeComments(), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            List<String> comments = takeComments();
            comments.add("Range: " + min + " ~ " + max);
            return add(new DoubleValue(name, comments, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> takeComments() {
            List<String> comments = new ArrayList<>(pendingComments);
            pendingComments.clear();
            return comments;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** A value read through {@link #get()}: the default until a file is loaded, then the file's value. */
    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final String name;
        private final List<String> comments;
        private final T defaultValue;
        private T value;

        ConfigValue(String name, List<String> comments, T defaultValue) {
            this.name = name;
            this.comments = comments;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Gives the default before any load, unlike NeoForge, which throws when a value is
            // read before its config is loaded.
            return value;
        }

        public String getName() {
            return name;
        }

        /** The parsed value, or null when the text is not a valid value. */
        abstract T parse(String text);

        boolean accept(String text) {
            T parsed = parse(text);
            if (parsed == null) {
                return false;
            }
            value = parsed;
            return true;
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, List<String> comments, boolean defaultValue) {
            super(name, comments, defaultValue);
        }

        @Override
        Boolean parse(String text) {
            return switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> null;
            };
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String name, List<String> comments, double defaultValue, double min, double max) {
            super(name, comments, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double parse(String text) {
            try {
                double parsed = Double.parseDouble(text);
                return parsed >= min && parsed <= max ? parsed : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
