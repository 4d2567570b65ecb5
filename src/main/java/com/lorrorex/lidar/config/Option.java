package com.lorrorex.lidar.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraftforge.common.ForgeConfigSpec;

/// One configuration setting: its key, category, unit, description, source and the config
/// value it is stored in.
///
/// The description lines, the unit and the source are written as the setting's comment in the
/// config file.
public abstract sealed class Option {
    /// Coarse grouping of options.
    public enum Category {
        SENSOR,
        SCAN,
        CLOUD,
        RENDER,
        DEPTH,
        ENTITY,
        MAP,
        SCANNER,
        SYSTEM
    }

    /// Unit marker for options without a physical unit.
    public static final String DIMENSIONLESS = "";

    private final String key;
    private final Category category;
    private final String unit;
    private final List<String> description;
    /// Citation of the reference value, or null when the setting has none.
    private final String source;
    private final boolean hidden;

    /**
     * Private, so only the classes nested in this file can extend it, in line with the sealed
     * declaration.
     */
    private Option(String key, Category category, String unit, List<String> description,
                   String source, boolean hidden) {
        this.key = key;
        this.category = category;
        this.unit = unit;
        // Copied, so later changes to the caller's list do not reach the config comment.
        // List.copyOf rejects a null list or null elements.
        this.description = List.copyOf(description);
        this.source = source;
        this.hidden = hidden;
    }

    /// The option's key, also its key in the config file.
    public String key() {
        return key;
    }

    /// Grouping category.
    public Category category() {
        return category;
    }

    /// Physical unit of the value; {@link #DIMENSIONLESS} when there is none.
    public String unit() {
        return unit;
    }

    /// The description lines.
    public List<String> description() {
        return description;
    }

    /// Citation of the reference value, or null when the setting has none.
    public String source() {
        return source;
    }

    /// Whether this option is kept out of the in-game settings screen.
    public boolean hidden() {
        return hidden;
    }

    /// The default value in display form: numbers and booleans as Java prints them, strings
    /// quoted.
    public abstract String defaultAsText();

    /// Registers this option's value in the config spec builder.
    public abstract void define(ForgeConfigSpec.Builder builder);

    /// Passes the stored value to the option's binder.
    public abstract void apply();

    /// Passes the declared default to the option's binder.
    public abstract void applyDefault();

    /// Resets a stored value that equals a former default to the current default.
    /// @return whether the value changed
    public abstract boolean migrate();

    /// The description lines, followed by the unit and the source when present.
    protected final String[] commentLines() {
        List<String> lines = new ArrayList<>(description);
        // An empty unit, as with DIMENSIONLESS, adds no unit line.
        if (!unit.isEmpty()) {
            lines.add("Unit: " + unit + ".");
        }
        if (source != null) {
            lines.add("Source: " + source);
        }
        return lines.toArray(new String[0]);
    }

    /// An integer option with an inclusive range.
    public static final class IntOption extends Option {
        private final int defaultValue;
        private final int min;
        private final int max;
        /// Former defaults of this option: a stored value equal to one of them, and not to the
        /// current default, is switched to the current default by {@link #migrate()}.
        private final int[] legacyDefaults;
        private final IntConsumer binder;
        /// The storage slot, written by {@link #define(ForgeConfigSpec.Builder)}.
        private ForgeConfigSpec.IntValue value;

    public IntOption(String key, Category category, String unit, List<String> description,
                     String source, boolean hidden, int defaultValue, int min, int max, int[] legacyDefaults,
                     IntConsumer binder) {
            super(key, category, unit, description, source, hidden);
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            // Cloned, so the caller cannot change the former defaults afterwards. A null array
            // throws here.
            this.legacyDefaults = legacyDefaults.clone();
            this.binder = binder;
        }

        /// @return the declared default
        public int defaultValue() {
            return defaultValue;
        }

        /// The inclusive lower bound.
        public int min() {
            return min;
        }

        /// The inclusive upper bound.
        public int max() {
            return max;
        }

        /** @return the stored value. */
        public int current() {
            // Throws NullPointerException until define has set value. The same holds for set, save
            // and apply.
            return value.get();
        }

        public void set(int newValue) {
            value.set(newValue);
        }

        public void save() {
            value.save();
        }

        @Override
        public String defaultAsText() {
            return Integer.toString(defaultValue);
        }

        @Override
        public void define(ForgeConfigSpec.Builder builder) {
            // Registers the same min and max pair that min() and max() report to callers.
            value = builder.comment(commentLines()).defineInRange(key(), defaultValue, min, max);
        }

        @Override
        public void apply() {
            binder.accept(value.get());
        }

        @Override
        public void applyDefault() {
            // Hands the binder the declared default without reading or changing the stored value,
            // so it works before define.
            binder.accept(defaultValue);
        }

        @Override
        public boolean migrate() {
            int current = value.get();
            for (int legacy : legacyDefaults) {
                // A legacy value equal to the current default is left alone, so listing the
                // default among the legacy values changes nothing. Only the first match writes,
                // and the change is not saved here.
                if (current == legacy && current != defaultValue) {
                    value.set(defaultValue);
                    return true;
                }
            }
            return false;
        }
    }

    /// A floating-point option with an inclusive range.
    public static final class DoubleOption extends Option {
        /// Tolerance for recognizing a former default.
        private static final double EPSILON = 1e-9;

        private final double defaultValue;
        private final double min;
        private final double max;
        /// Former defaults, recognized within {@link #EPSILON} — see
        /// {@link IntOption#legacyDefaults} for the switch rule.
        private final double[] legacyDefaults;
        private final DoubleConsumer binder;
        private ForgeConfigSpec.DoubleValue value;

    public DoubleOption(String key, Category category, String unit, List<String> description,
                            String source, boolean hidden, double defaultValue, double min, double max, double[] legacyDefaults,
                            DoubleConsumer binder) {
            super(key, category, unit, description, source, hidden);
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.legacyDefaults = legacyDefaults.clone();
            this.binder = binder;
        }

        /// @return the declared default
        public double defaultValue() {
            return defaultValue;
        }

        /// The inclusive lower bound.
        public double min() {
            return min;
        }

        /** @return the inclusive upper bound. */
        public double max() {
            return max;
        }

        /** @return the stored value. */
        public double current() {
            return value.get();
        }

        public void set(double newValue) {
            value.set(newValue);
        }

        public void save() {
            value.save();
        }

        @Override
        public String defaultAsText() {
            // Double.toString always shows a decimal point and switches to exponent form from 1e7:
            // 5 prints as 5.0, and 1e7 as 1.0E7.
            return Double.toString(defaultValue);
        }

        @Override
        public void define(ForgeConfigSpec.Builder builder) {
            value = builder.comment(commentLines()).defineInRange(key(), defaultValue, min, max);
        }

        @Override
        public void apply() {
            binder.accept(value.get());
        }

        @Override
        public void applyDefault() {
            binder.accept(defaultValue);
        }

        @Override
        public boolean migrate() {
            double current = value.get();
            for (double legacy : legacyDefaults) {
                // Both tests use the absolute tolerance. A stored 0.1000000001 counts as a former
                // 0.1, and a value within 1e-9 of the default is never rewritten.
                if (Math.abs(current - legacy) < EPSILON && Math.abs(current - defaultValue) > EPSILON) {
                    value.set(defaultValue);
                    return true;
                }
            }
            return false;
        }
    }

    /** A boolean option. */
    public static final class BooleanOption extends Option {
        private final boolean defaultValue;
        private final Consumer<Boolean> binder;
        private ForgeConfigSpec.BooleanValue value;

    public BooleanOption(String key, Category category, List<String> description,
                         String source, boolean hidden, boolean defaultValue, Consumer<Boolean> binder) {
            // Boolean options carry no physical unit.
            super(key, category, DIMENSIONLESS, description, source, hidden);
            this.defaultValue = defaultValue;
            this.binder = binder;
        }

        /// @return the declared default
        public boolean defaultValue() {
            return defaultValue;
        }

        /** @return the stored value. */
        public boolean current() {
            return value.get();
        }

        public void set(boolean newValue) {
            value.set(newValue);
        }

        public void save() {
            value.save();
        }

        @Override
        public String defaultAsText() {
            return Boolean.toString(defaultValue);
        }

        @Override
        public void define(ForgeConfigSpec.Builder builder) {
            // Registers no range; define takes only the key and the default.
            value = builder.comment(commentLines()).define(key(), defaultValue);
        }

        @Override
        public void apply() {
            binder.accept(value.get());
        }

        @Override
        public void applyDefault() {
            binder.accept(defaultValue);
        }

        @Override
        public boolean migrate() {
            // Boolean options have no former defaults to migrate.
            return false;
        }
    }

    /// A string option with a list of allowed values.
    public static final class StringOption extends Option {
        private final String defaultValue;
        private final List<String> allowed;
        private final Consumer<String> binder;
        private ForgeConfigSpec.ConfigValue<String> value;

    public StringOption(String key, Category category, List<String> description,
                        String source, boolean hidden, String defaultValue, List<String> allowed,
                        Consumer<String> binder) {
            // String options carry no physical unit.
            super(key, category, DIMENSIONLESS, description, source, hidden);
            this.defaultValue = defaultValue;
            // Copied like the description; List.copyOf rejects null.
            this.allowed = List.copyOf(allowed);
            this.binder = binder;
        }

        /// @return the declared default
        public String defaultValue() {
            return defaultValue;
        }

        /** @return the stored value. */
        public String current() {
            return value.get();
        }

        public void set(String newValue) {
            value.set(newValue);
        }

        public void save() {
            value.save();
        }

        /** @return the allowed values. */
        public List<String> allowed() {
            return allowed;
        }

        @Override
        public String defaultAsText() {
            // The char operand joins the String into a String, so a default of abc prints as
            // "abc".
            return '"' + defaultValue + '"';
        }

        @Override
        public void define(ForgeConfigSpec.Builder builder) {
            value = builder.comment(commentLines()).define(key(), defaultValue);
        }

        @Override
        public void apply() {
            binder.accept(value.get());
        }

        @Override
        public void applyDefault() {
            binder.accept(defaultValue);
        }

        @Override
        public boolean migrate() {
            // String options keep no former defaults, so nothing is ever migrated.
            return false;
        }
    }
}
