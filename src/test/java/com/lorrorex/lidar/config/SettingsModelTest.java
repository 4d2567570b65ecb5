/*
 * Exercises SettingsModel against the real option registry: text validation per option kind,
 * pending edits with commit and discard, reset to defaults, preset previews and the search filter.
 * model() builds a snapshot of every option's default text with chosen keys overridden, and each
 * test works on its own model built from that snapshot.
 */
package com.lorrorex.lidar.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules of the settings screen's model, on the real option registry. */
class SettingsModelTest {
    /**
     * Takes key and value pairs; an odd count reads past the end of the array and throws.
     */
    private static SettingsModel model(String... changedKeyValues) {
        Map<String, String> snapshot = new HashMap<>();
        // Default texts are stored with their quotes removed, so string options compare in the
        // same form as values typed on the screen.
        Options.all().forEach(o -> snapshot.put(o.key(), SettingsModel.stripQuotes(o.defaultAsText())));
        for (int i = 0; i < changedKeyValues.length; i += 2) {
            snapshot.put(changedKeyValues[i], changedKeyValues[i + 1]);
        }
        return new SettingsModel(Options.all(), snapshot);
    }

    private static String check(String key, String text) {
        Option option = Options.all().stream().filter(o -> o.key().equals(key)).findFirst().orElseThrow();
        SettingsModel.ValidationResult result = SettingsModel.validate(option, text);
        // Returns "ok" or the refusal reason, so each case compares as a single string.
        return result.accepted() ? "ok" : result.reason();
    }

    @Test
    void validateByKindAndInclusiveRange() {
        // A value too large for an int is still reported against the range, not as a parse error.
        assertEquals("outside 4..256", check("maxRange", "3000000000"));
        assertEquals("not a whole number: 4.5", check("maxRange", "4.5"));
        // Surrounding spaces are trimmed before the check, and blank text and null both count as
        // empty.
        assertEquals("ok", check("maxRange", " 256 "));
        assertEquals("value is empty", check("maxRange", "  "));
        assertEquals("value is empty", check("maxRange", null));
        assertEquals("not a finite number: NaN", check("pointSize", "NaN"));
        assertEquals("outside 0.01..0.5", check("pointSize", "0.51"));
        assertEquals("ok", check("pointSize", "0.5"));
        // Booleans and preset ids match regardless of case, while appliedPreset accepts any text.
        assertEquals("ok", check("edlEnabled", "TRUE"));
        assertEquals("not true or false: yes", check("edlEnabled", "yes"));
        assertEquals("ok", check("sensorPreset", "OS1"));
        assertTrue(check("sensorPreset", "os9").startsWith("not one of"));
        assertEquals("ok", check("appliedPreset", "anything"));
    }

    @Test
    void setCommitAndDiscardKeepOnlyRealChanges() {
        SettingsModel model = model();
        assertTrue(model.set("maxRange", " 64 ").accepted());
        assertEquals("64", model.valueOf("maxRange"));
        // A refused value leaves the last accepted one in place, and an unknown key is refused.
        assertFalse(model.set("maxRange", "999").accepted());
        assertEquals("64", model.valueOf("maxRange"));
        assertFalse(model.set("noSuchOption", "1").accepted());
        model.set("edlEnabled", "false");
        model.set("pointSize", "0.05");
        // pointSize set to 0.05 is absent from the list, so a value equal to the snapshot counts
        // as unchanged.
        assertEquals(List.of("maxRange", "edlEnabled"), model.changedKeys());
        model.set("edlEnabled", "true");
        Map<String, String> written = new LinkedHashMap<>();
        // Setting edlEnabled back to its snapshot value drops it, so commit passes only maxRange
        // to the writer and returns 1.
        assertEquals(1, model.commit((option, value) -> written.put(option.key(), value)));
        assertEquals(Map.of("maxRange", "64"), written);
        // Nothing is pending after a commit, so the second call returns 0.
        assertEquals(0, model.commit((option, value) -> written.clear()));
        model.set("maxRange", "32");
        model.discard();
        // discard brings maxRange back to the snapshot's 48 and clears its change mark.
        assertEquals("48", model.valueOf("maxRange"));
        assertFalse(model.isChanged("maxRange"));
    }

    @Test
    void resetAllRestoresVisibleDefaultsUnquoted() {
        SettingsModel model = model("sensorPreset", "os1", "maxRange", "64", "welcomeShownVersion", "1");
        // resetAll sets visible options to their defaults; welcomeShownVersion keeps its 1, and
        // only the keys whose values moved are reported.
        model.resetAll();
        assertEquals("custom", model.valueOf("sensorPreset"));
        assertEquals("48", model.valueOf("maxRange"));
        assertEquals("1", model.valueOf("welcomeShownVersion"));
        assertEquals(List.of("sensorPreset", "maxRange"), model.changedKeys());
    }

    @Test
    void previewPresetPendsOnlyTheFiguresTheSpecHas() {
        SettingsModel model = model();
        // The os0 preview lists three figures, but only two become pending, because minRangeBlocks
        // at 0.0 already equals the snapshot.
        assertEquals(List.of("rangeAt10PercentBlocks=35", "scanFovDeg=90", "minRangeBlocks=0.0"),
                model.previewPreset(DevicePresets.byId("os0").orElseThrow()));
        assertEquals(List.of("rangeAt10PercentBlocks", "scanFovDeg"), model.changedKeys());
        assertEquals(List.of("rangeAt10PercentBlocks=90", "scanFovDeg=45", "sensorChannels=128",
                "minRangeBlocks=0.0", "rangeNoiseCm=1.0", "beamDivergenceDeg=0.18"),
                model.previewPreset(DevicePresets.byId("os1").orElseThrow()));
    }

    @Test
    void filterByKeyCategoryDescriptionAndCategoryWithoutHidden() {
        SettingsModel model = model();
        // The search is trimmed, ignores case and matches key, category or description; a category
        // narrows it, and hidden options are never shown.
        assertEquals(List.of("edlEnabled", "edlStrength", "edlRadiusPixels"), keys(model.filter(" EDL ", null)));
        assertTrue(keys(model.filter("render", null)).contains("roundPoints"));
        assertEquals(List.of("depthCueFalloffBlocks"), keys(model.filter("koschmieder", null)));
        assertEquals(List.of(), model.filter("edl", Option.Category.SCAN));
        List<String> system = keys(model.filter(null, Option.Category.SYSTEM));
        assertTrue(system.contains("logPerformance") && !system.contains("welcomeShownVersion"), system.toString());
        // An empty search returns every visible option.
        assertEquals(model.visible().size(), model.filter("", null).size());
        Locale locale = Locale.getDefault();
        try {
            // Under the Turkish locale, a locale-sensitive lower case of "PIXEL" gives a dotless
            // ı, so a match here shows the filter does not fold case by the default locale; the
            // finally block restores that locale.
            Locale.setDefault(Locale.forLanguageTag("tr"));
            assertTrue(keys(model.filter("PIXEL", null)).contains("pointPixelSize"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static List<String> keys(List<Option> options) {
        return options.stream().map(Option::key).toList();
    }
}
