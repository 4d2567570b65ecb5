/*
 * Checks, in the test's own JVM, the option registry behind Config: the generated settings
 * reference and bilingual page, the fallback for unknown mode names, device presets applied to
 * options, and the migration of former defaults. The options hold static state shared across
 * tests, so the tests that change values set them back before they end.
 */
package com.lorrorex.lidar.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OptionTable and the config rules the start and the presets rest on, in-process. */
class ConfigRulesTest {
    @BeforeAll
    static void defineOptions() {
        Config.colorMode(); // Config's initialisation defines every option's stored value
    }

    private static <T extends Option> T option(String key, Class<T> type) {
        // Finds an option by key and casts it to the expected kind; a missing key throws from
        // orElseThrow and a wrong kind throws from cast.
        return type.cast(Options.all().stream().filter(o -> o.key().equals(key)).findFirst().orElseThrow());
    }

    @Test
    void optionTableWritesMarkdownOrTheBilingualPage(@TempDir Path dir) throws Exception {
        // Lays out the lang files and the page template under dir at the project's relative paths,
        // so the generator's output is checked against this copy.
        Path lang = Files.createDirectories(dir.resolve("src/main/resources/assets/lidar/lang"));
        Path real = Path.of("src/main/resources/assets/lidar/lang");
        Files.copy(real.resolve("en_us.json"), lang.resolve("en_us.json"));
        // Puts a Russian description containing angle brackets first in the file, so the page has
        // to escape them.
        Files.writeString(lang.resolve("ru_ru.json"), Files.readString(real.resolve("ru_ru.json"))
                .replaceFirst("\\{", "{\"option.lidar.maxRange.desc\": \"Дальность <луча>\","));
        Files.copy(Path.of("docs/page-template.html"), Files.createDirectories(dir.resolve("docs")).resolve("page-template.html"));

        OptionTable.main(new String[] {dir.resolve("docs/settings.md").toString()});
        String md = Files.readString(dir.resolve("docs/settings.md"));
        assertTrue(md.startsWith("# Settings reference") && md.contains("## Sources"), md);
        // Every registered option, hidden or not, must have a table row in the Markdown.
        Options.all().forEach(o -> assertTrue(md.contains("| `" + o.key() + "` |"), o.key()));
        // The committed reference is the generator's output: a hand edit or a stale file fails here.
        assertEquals(md, Files.readString(Path.of("docs/settings.md")), "docs/settings.md differs from OptionTable's output");

        OptionTable.main(new String[] {dir.resolve("docs/index.html").toString()});
        String html = Files.readString(dir.resolve("docs/index.html"));
        // No comment from the template may survive into the page.
        assertFalse(html.contains("<!--"), html);
        // The English and Russian texts sit side by side, and the < and > in the added text come
        // out as &lt; and &gt;.
        assertTrue(html.contains("<span lang=\"en\">Max scan ray distance.</span><span lang=\"ru\">Дальность &lt;луча&gt;</span>"), html);
        // Hidden options are left out of the page, and all others appear in it.
        Options.all().forEach(o -> assertEquals(!o.hidden(), html.contains("<code>" + o.key() + "</code>"), o.key()));
    }

    @Test
    void unknownModeNamesFallBackToTheDefault() {
        // Names match regardless of case, as MATERIAL, Dual and both show; unknown text or null
        // falls back to DISTANCE, ALL and LAS.
        Config.setColorMode("MATERIAL");
        Config.setReturnMode("Dual");
        Config.setExportFormat("both");
        assertEquals(List.of(Config.ColorMode.MATERIAL, Config.ReturnMode.DUAL, Config.ExportFormat.BOTH),
                List.of(Config.colorMode(), Config.returnMode(), Config.exportFormat()));
        Config.setColorMode("sepia");
        Config.setReturnMode(null);
        Config.setExportFormat("xyz");
        assertEquals(List.of(Config.ColorMode.DISTANCE, Config.ReturnMode.ALL, Config.ExportFormat.LAS),
                List.of(Config.colorMode(), Config.returnMode(), Config.exportFormat()));
    }

    @Test
    void presetsWriteOnlyWhatTheDeviceStatesAndFits() {
        // Ids match regardless of case, and the custom id and null find no preset.
        assertEquals("os2", DevicePresets.byId("OS2").orElseThrow().id());
        assertTrue(DevicePresets.byId(DevicePresets.CUSTOM).isEmpty() && DevicePresets.byId(null).isEmpty());
        DeviceSpec os2 = DevicePresets.byId("os2").orElseThrow();
        // applyTo returns the key=value pairs it wrote, in this order, and the value reaches the
        // option.
        assertEquals(List.of("rangeAt10PercentBlocks=200", "scanFovDeg=23", "sensorChannels=128", "rangeNoiseCm=2.0"),
                DevicePresets.applyTo(os2));
        assertEquals(200, option("rangeAt10PercentBlocks", Option.IntOption.class).current());
        assertEquals(131.0, DevicePresets.rateShortfall(os2, 1000, 20), 1e-9);

        // Out of range: reported and left as it was, never clamped.
        DeviceSpec far = new DeviceSpec("x", "X", "s", 9000, OptionalDouble.empty(), OptionalDouble.of(40), 60,
                OptionalInt.empty(), OptionalDouble.empty(), OptionalDouble.empty(), 1);
        // The 9000 figure falls outside the range option's bounds, so only the field of view is
        // written and the range keeps the 200 set above.
        assertEquals(List.of("scanFovDeg=60"), DevicePresets.applyTo(far));
        assertEquals(200, option("rangeAt10PercentBlocks", Option.IntOption.class).current());
        assertEquals(0.0, option("minRangeBlocks", Option.DoubleOption.class).current());
        // Puts every int and double option back to its default, because the registry is shared and
        // later tests expect the start values.
        for (Option o : Options.all()) {
            if (o instanceof Option.IntOption i) {
                i.set(i.defaultValue());
            } else if (o instanceof Option.DoubleOption d) {
                d.set(d.defaultValue());
            }
        }
    }

    @Test
    void migrateMovesOnlyFormerDefaults() {
        Option.IntOption rays = option("raysPerTick", Option.IntOption.class);
        Option.DoubleOption spacing = option("pointSpacing", Option.DoubleOption.class);
        rays.set(96);
        spacing.set(0.2 + 1e-12);
        // The non-short-circuit & and | make every migrate call run; 0.2 plus 1e-12 still counts
        // as the former default and becomes 0.15.
        assertTrue(rays.migrate() & spacing.migrate());
        assertEquals(512, rays.current());
        assertEquals(0.15, spacing.current());
        rays.set(300);
        spacing.set(0.3);
        // Values that were not former defaults stay as they are, and maxRange has nothing to move
        // here.
        assertFalse(rays.migrate() | spacing.migrate() | option("maxRange", Option.IntOption.class).migrate());
        assertEquals(300, rays.current());
        // Leaves raysPerTick and pointSpacing at 512 and 0.15 for the tests that follow.
        rays.set(512);
        spacing.set(0.15);
    }
}
