package com.lorrorex.lidar.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The settings screen as data, with no game types in it.
 *
 * <p>Every edit goes in here rather than on the config fields; nothing is written until
 * {@link #commit} hands the pending values to a writer. A preset applied with
 * {@link #previewPreset} also lands here as pending changes.
 */
public final class SettingsModel {

    /** Result of validating a candidate value. */
    public record ValidationResult(boolean accepted, String reason) {
        public static ValidationResult ok() {
            return new ValidationResult(true, "");
        }

        public static ValidationResult rejected(String reason) {
            return new ValidationResult(false, reason);
        }
    }

    private final List<Option> options;
    private final Map<String, String> snapshot;

    /** key -> value chosen but not yet saved. Absent means "unchanged". */
    private final Map<String, String> pending = new LinkedHashMap<>();

    /**
     * @param snapshot the persisted values at the moment the screen opened, keyed by option key.
     *     Copied, so changes made elsewhere do not leak in.
     */
    public SettingsModel(List<Option> options, Map<String, String> snapshot) {
        // Both copies are immutable and throw on null elements, keys or values.
        this.options = List.copyOf(options);
        this.snapshot = Map.copyOf(snapshot);
    }

    /** The options that are not hidden, in display order. */
    public List<Option> visible() {
        List<Option> result = new ArrayList<>();
        for (Option option : options) {
            if (!option.hidden()) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * Visible options matching {@code query} and {@code category}, in display order.
     *
     * <p>The query is matched against the key, the category name and the description lines.
     *
     * @param query  case-insensitive text to look for, or null/blank for none
     * @param category the only category to include, or null for all of them
     */
    public List<Option> filter(String query, Option.Category category) {
        // Locale.ROOT keeps case folding independent of the default locale, where the Turkish
        // dotted and dotless i would otherwise break matches.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Option> result = new ArrayList<>();
        for (Option option : visible()) {
            if (category != null && option.category() != category) {
                continue;
            }
            if (!needle.isEmpty() && !matches(option, needle)) {
                continue;
            }
            result.add(option);
        }
        return result;
    }

    private static boolean matches(Option option, String needle) {
        if (option.key().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        // The enum name is searched, so "depth" finds every DEPTH option.
        if (option.category().name().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        for (String line : option.description()) {
            if (line.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /** The value the screen should display: the pending one if any, else the saved one. */
    public String valueOf(String key) {
        String changed = pending.get(key);
        // Pending never holds null, so null here means no pending change; a key in neither map
        // shows as "".
        return changed != null ? changed : snapshot.getOrDefault(key, "");
    }

    /** Whether this option has a pending change. */
    public boolean isChanged(String key) {
        return pending.containsKey(key);
    }

    /** Keys whose pending value differs from the saved one. */
    public List<String> changedKeys() {
        // A copy, in the order keys were first changed, so the caller can keep it across later
        // edits.
        return List.copyOf(pending.keySet());
    }

    /**
     * Records a pending value.
     *
     * @return whether it was accepted. A rejected value is not stored.
     */
    public ValidationResult set(String key, String text) {
        Option option = optionOf(key);
        if (option == null) {
            return ValidationResult.rejected("unknown option " + key);
        }
        // Null and blank text are rejected here, so the trim below never sees null.
        ValidationResult validation = validate(option, text);
        if (!validation.accepted()) {
            return validation;
        }
        // The trimmed text is stored; a value equal to the saved one clears the pending entry.
        String normalised = text.trim();
        // The comparison is exact text: "1" against a saved "1.0", or "TRUE" against "true", stays
        // pending.
        if (normalised.equals(snapshot.get(key))) {
            pending.remove(key);
        } else {
            pending.put(key, normalised);
        }
        return ValidationResult.ok();
    }

    /** Validates {@code text} against {@code option}'s bounds and kind, without applying it. */
    static ValidationResult validate(Option option, String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return ValidationResult.rejected("value is empty");
        }
        if (option instanceof Option.IntOption intOption) {
            long parsed;
            try {
                // Parsed as a long so a value past the int range, such as 3000000000, is rejected
                // by the bounds check with an "outside" message rather than as not a number.
                parsed = Long.parseLong(value);
            } catch (NumberFormatException e) {
                return ValidationResult.rejected("not a whole number: " + value);
            }
            if (parsed < intOption.min() || parsed > intOption.max()) {
                return ValidationResult.rejected("outside " + intOption.min() + ".." + intOption.max());
            }
            return ValidationResult.ok();
        }
        if (option instanceof Option.DoubleOption doubleOption) {
            double parsed;
            try {
                parsed = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return ValidationResult.rejected("not a number: " + value);
            }
            // Double.parseDouble accepts "NaN" and "Infinity", and NaN fails both comparisons
            // below, so without this check it would pass the range test.
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
                return ValidationResult.rejected("not a finite number: " + value);
            }
            if (parsed < doubleOption.min() || parsed > doubleOption.max()) {
                return ValidationResult.rejected("outside " + doubleOption.min() + ".." + doubleOption.max());
            }
            return ValidationResult.ok();
        }
        if (option instanceof Option.BooleanOption) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                return ValidationResult.rejected("not true or false: " + value);
            }
            return ValidationResult.ok();
        }
        if (option instanceof Option.StringOption stringOption) {
            // An empty allowed list means free text, as for appliedPreset.
            if (stringOption.allowed().isEmpty()) {
                return ValidationResult.ok();
            }
            for (String allowed : stringOption.allowed()) {
                // Matched ignoring case but stored as typed, so "OS1" is kept as "OS1".
                if (allowed.equalsIgnoreCase(value)) {
                    return ValidationResult.ok();
                }
            }
            return ValidationResult.rejected("not one of " + stringOption.allowed());
        }
        return ValidationResult.rejected("unsupported option type");
    }

    /** Sets one option back to its shipped default as a pending change. */
    public void resetToDefault(String key) {
        Option option = optionOf(key);
        if (option != null) {
            set(key, stripQuotes(option.defaultAsText()));
        }
    }

    /** Sets every visible option back to its default; hidden options are left alone. */
    public void resetAll() {
        // Only visible options, so appliedPreset, welcomeShownVersion and configVersion keep their
        // values.
        for (Option option : visible()) {
            resetToDefault(option.key());
        }
    }

    /** Drops every pending change. */
    public void discard() {
        pending.clear();
    }

    /**
     * Applies a sensor preset's figures as pending changes, without saving them.
     *
     * <p>Range and field of view are always applied; channels, minimum range, precision and beam
     * divergence only when the spec has them. A value the option rejects is skipped.
     *
     * @return the accepted changes as {@code key=value}, so the caller can say what changed
     */
    public List<String> previewPreset(DeviceSpec spec) {
        List<String> touched = new ArrayList<>();
        // A value equal to the saved one is still listed as touched, though set leaves no pending
        // entry for it.
        applyIfAccepted(touched, "rangeAt10PercentBlocks",
                Integer.toString(DevicePresets.blocksFromMetres(spec.rangeAt10PercentMetres())));
        applyIfAccepted(touched, "scanFovDeg",
                Integer.toString((int) Math.round(spec.verticalFovDeg())));
        spec.channels().ifPresent(channels ->
                applyIfAccepted(touched, "sensorChannels", Integer.toString(channels)));
        spec.minRangeMetres().ifPresent(metres ->
                applyIfAccepted(touched, "minRangeBlocks", Double.toString(metres)));
        spec.precisionCm().ifPresent(cm ->
                applyIfAccepted(touched, "rangeNoiseCm", Double.toString(cm)));
        spec.beamDivergenceDeg().ifPresent(deg ->
                applyIfAccepted(touched, "beamDivergenceDeg", Double.toString(deg)));
        return touched;
    }

    private void applyIfAccepted(List<String> touched, String key, String value) {
        if (set(key, value).accepted()) {
            touched.add(key + "=" + value);
        }
    }

    /**
     * Hands every pending change to {@code writer}, which owns the save, then clears the
     * pending set.
     *
     * @return how many options went through the writer
     */
    public int commit(BiConsumer<Option, String> writer) {
        int written = 0;
        // The writer must not call set, reset or discard on this model while this runs, or the map
        // iteration throws ConcurrentModificationException.
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            Option option = optionOf(entry.getKey());
            if (option == null) {
                continue;
            }
            writer.accept(option, entry.getValue());
            written++;
        }
        // Reached only after every write; if the writer throws, all pending changes are kept,
        // including those already written.
        pending.clear();
        return written;
    }

    private Option optionOf(String key) {
        for (Option option : options) {
            if (option.key().equals(key)) {
                return option;
            }
        }
        return null;
    }

    /** Drops the surrounding quotes string values carry in their default text. */
    static String stripQuotes(String text) {
        // Needs at least two characters, so a lone quote is returned unchanged.
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

}
