// Stand-in for Forge's ForgeConfigSpec (Forge is not available here): typed config values with comments, kept in a TOML file through night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraftforge.fml.config.ModConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForgeConfigSpec {
    private static final Logger LOG = LoggerFactory.getLogger(ForgeConfigSpec.class);
    private final List<ConfigValue<?>> values;
    private ModConfig config;
    private CommentedFileConfig file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public void bind(ModConfig config) {
        this.config = config;
    }

    /** Reads the file (created when missing); a missing, unparsable or out-of-range value gets its default and the file is rewritten. */
    public void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
            boolean rewrite = !Files.exists(path);
            file = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
            if (!rewrite) {
                try {
                    file.load();
                } catch (ParsingException e) {
                    LOG.warn("Config file {} could not be parsed ({}), kept as .bak and reset to defaults", path, e.getMessage());
                    Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                    file.clear();
                }
            }
            for (ConfigValue<?> value : values) rewrite |= value.read(file.get(value.key));
            if (rewrite) write();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write() {
        for (ConfigValue<?> value : values) {
            file.set(value.key, value.value);
            file.setComment(value.key, value.comment);
        }
        file.save();
    }

    public static class ConfigValue<T> {
        private final String key;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> parse;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(String key, T defaultValue, String comment, Function<Object, T> parse) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.parse = parse;
            this.value = defaultValue;
        }

        /** Takes the file's value; returns true when it was missing or invalid and the default was used. */
        private boolean read(Object raw) {
            T parsed = raw == null ? null : parse.apply(raw);
            if (parsed == null && raw != null) {
                LOG.warn("Config value {} = {} is invalid, reset to the default {}", key, raw, defaultValue);
            }
            value = parsed == null ? defaultValue : parsed;
            return parsed == null;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Writes the whole config file; the game then reloads it on the next tick. */
        public void save() {
            spec.write();
            ModConfig.queueReload(spec.config);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String key, int def, String comment, int min, int max) {
            super(key, def, comment, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String key, double def, String comment, double min, double max) {
            super(key, def, comment, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, boolean def, String comment) {
            super(key, def, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    /**
     * There is no push or pop here, so every key is one top-level name, unlike Forge's builder,
     * which nests values in named sections.
     */
    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = new ArrayList<>();

        public Builder comment(String... lines) {
            comment.addAll(List.of(lines));
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String key, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(key, defaultValue, takeComment(),
                    raw -> type.isInstance(raw) ? (T) type.cast(raw) : null));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(key, defaultValue, takeComment()));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            comment("Range: " + min + " ~ " + max);
            return add(new IntValue(key, defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            comment("Range: " + min + " ~ " + max);
            return add(new DoubleValue(key, defaultValue, takeComment(), min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private String takeComment() {
            String text = String.join("\n", comment);
            comment = new ArrayList<>();
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }
}
