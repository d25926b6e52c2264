// Stand-in for Forge's ForgeConfigSpec: commented values in a TOML file, read with night-config.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Reads the file, writing it with the defaults and comments when it is missing. A value that
     * is missing or fails its check is set back to its default, and the file saved.
     */
    public void load(Path file) {
        // Forge's ForgeConfigSpec has no load method taking a path; in Forge, the config tracker
        // reads the file and hands the config to the spec.
        try {
            Files.createDirectories(file.getParent());
            boolean changed = Files.notExists(file);
            try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build()) {
                config.load();
                for (ConfigValue<?> value : values) {
                    Object raw = config.get(value.path);
                    if (raw == null || !value.validator.test(raw)) {
                        raw = value.defaultValue;
                        config.set(value.path, raw);
                        changed = true;
                    }
                    value.set(raw);
                    config.setComment(value.path, value.comment);
                }
                if (changed) {
                    config.save();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path, defaultValue, comment, defaultValue.getClass()::isInstance));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, comment, min, max));
        }

        /**
         * A list whose every element passes the element check; an empty list passes.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, defaultValue, comment,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        @SuppressWarnings("unchecked")
        void set(Object raw) {
            value = (T) raw;
        }

        @Override
        public T get() {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class::isInstance);
        }
    }

    /**
     * TOML may hold a whole number; it is read as a double.
     */
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        void set(Object raw) {
            super.set(((Number) raw).doubleValue());
        }
    }
}
