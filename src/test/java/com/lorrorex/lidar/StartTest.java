/*
 * Runs the game in a temporary directory and checks the config file lidar-client.toml and the
 * session log it leaves, on the first start, on preset and version migration, and for the
 * performance log. The helpers read and rewrite that file between runs. Each run starts from the
 * file as the last run or edit left it, so the order of edits and runs within a test is part of
 * what is checked.
 */
package com.lorrorex.lidar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.config.Option;
import com.lorrorex.lidar.config.Options;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, its config file, presets and migration, the performance log. */
class StartTest {
    @TempDir
    Path dir;

    private Path file() {
        return dir.resolve("config/lidar-client.toml");
    }

    private String value(String key) throws Exception {
        // Finds the first line that starts with the key followed by " = " and returns the rest as
        // raw text, so a string value keeps its quote marks; null when no line matches.
        Matcher m = Pattern.compile("(?m)^" + key + " = (.*)$").matcher(Files.readString(file()));
        return m.find() ? m.group(1) : null;
    }

    private void write(String... lines) throws Exception {
        // Creates the config folder first, so a test can lay down a file before the game has ever
        // started.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), String.join("\n", lines) + "\n");
    }

    private void edit(String from, String to) throws Exception {
        // Plain text replacement: when from does not occur, the file is written back unchanged and
        // only the later assertions notice.
        Files.writeString(file(), Files.readString(file()).replace(from, to));
    }

    @Test
    void firstStartWritesEveryOptionWithItsComments() throws Exception {
        GameSession game = new GameSession(dir);
        game.run();
        String toml = Files.readString(file());
        for (Option option : Options.all()) {
            assertTrue(toml.contains("\n" + option.key() + " = "), option.key());
            for (String line : option.description()) {
                assertTrue(toml.contains("#" + line + "\n"), line);
            }
            // An option without a source needs no Source comment.
            assertTrue(option.source() == null || toml.contains("#Source: " + option.source()), option.key());
        }
        String log = game.log();
        for (String bad : List.of("ERROR", "WARN", "Exception", "unknown")) {
            assertFalse(log.contains(bad), log);
        }
    }

    @Test
    void presetAppliesOnceAndFormerDefaultsMove() throws Exception {
        GameSession game = new GameSession(dir);
        // A version 3 file with an unknown preset. The run must log that nothing was applied,
        // replace raysPerTick 256 and maxRange 9999 with 512 and 48, raise configVersion to 4 and
        // record appliedPreset as custom.
        write("sensorPreset = \"os9\"", "raysPerTick = 256", "maxRange = 9999", "configVersion = 3");
        game.run();
        assertTrue(game.log().contains("unknown sensorPreset os9, nothing applied"), game.log());
        assertEquals(List.of("512", "48", "4", "\"custom\"", "96"), List.of(value("raysPerTick"), value("maxRange"),
                value("configVersion"), value("appliedPreset"), value("rangeAt10PercentBlocks")));

        // The stored version is current now: a former default set by hand stays.
        edit("\"os9\"", "\"os1\"");
        edit("raysPerTick = 512", "raysPerTick = 256");
        game.run();
        assertTrue(game.log().contains("preset Ouster OS1 (mid-range) applied"), game.log());
        assertEquals(List.of("\"os1\"", "90", "45", "128", "256"), List.of(value("appliedPreset"),
                value("rangeAt10PercentBlocks"), value("scanFovDeg"), value("sensorChannels"), value("raysPerTick")));

        // With os1 already recorded as applied, a hand edit of one of its values is kept and the
        // preset is not applied again.
        edit("rangeAt10PercentBlocks = 90", "rangeAt10PercentBlocks = 120");
        game.run();
        assertFalse(game.log().contains("applied"), game.log());
        assertEquals("120", value("rangeAt10PercentBlocks"));
    }

    @Test
    void performanceLogCalibratesThenReportsEvery200Ticks() throws Exception {
        GameSession game = new GameSession(dir);
        write("logPerformance = true");
        // The wall is scanned only during the first 20 ticks. The first 200-tick window must show
        // scan time and rays, and the second, after the scan ended, none.
        game.run("esc", "join w", "fill -5 60 6 5 70 6 stone", "hold V 20", "tick 400");
        List<String> log = game.log().lines().toList();
        assertEquals(1, log.stream().filter(l -> l.contains("lidar perf: instrument calibrated")).count(), game.log());
        List<String> windows = log.stream().filter(l -> l.contains("lidar perf: window=200t")).toList();
        assertEquals(2, windows.size(), game.log());
        assertFalse(windows.get(0).contains("scan=-") || windows.get(0).contains("rays=0/t"), windows.get(0));
        assertTrue(windows.get(1).contains("scan=-") && windows.get(1).contains("rays=0/t"), windows.get(1));
    }
}
