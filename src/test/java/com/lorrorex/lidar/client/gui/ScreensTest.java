package com.lorrorex.lidar.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The welcome walkthrough and the settings screen, played through the stand-in game. */
class ScreensTest {
    @TempDir
    Path dir;

    /** The `screen` dumps of a session, in order. */
    private static List<String> screens(String out) {
        return Arrays.stream(out.split("(?m)^(?=screen: )")).filter(s -> s.startsWith("screen: "))
                .map(s -> s.split("\n(?! )")[0]).toList();
    }

    private String config() throws Exception {
        return Files.readString(dir.resolve("config/lidar-client.toml"));
    }

    @Test
    void welcomeWalksFourPagesOnFirstStartOnly() throws Exception {
        GameSession game = new GameSession(dir);
        String out = game.run("esc", "screen", "click Next", "click Next", "click Back", "click Next", "click Next",
                "screen", "click Reference", "screen", "click Open", "click Repository", "click Open", "click Done",
                "title", "screen");
        List<String> s = screens(out);
        assertTrue(s.get(0).contains("WelcomeScreen") && s.get(0).contains("\"Page 1 of 4\"")
                && s.get(0).contains("Button \"Back\" active=false"), s.get(0));
        assertTrue(s.get(1).contains("\"Page 4 of 4\"") && s.get(1).contains("Button \"Done\"")
                && s.get(1).contains("Button \"Reference\" active=true visible=true"), s.get(1));
        assertTrue(s.get(2).contains("ConfirmLinkScreen") && s.get(2).contains("https://docs.example/lidar-scan/"), s.get(2));
        assertTrue(out.contains("open: https://docs.example/lidar-scan/\n") && out.contains("open: https://repo.example/lidar-scan\n"), out);
        assertTrue(s.get(3).contains("TitleScreen"), s.get(3));
        assertTrue(config().contains("\nwelcomeShownVersion = 1\n"));
        assertTrue(screens(game.run("screen")).get(0).contains("TitleScreen"));
    }

    @Test
    void settingsFilterPreviewValidateSaveResetCancelAndWelcome() throws Exception {
        GameSession game = new GameSession(dir);
        String out = game.run("title", "mods lidar", "type Search edl", "click edlEnabled",
                "type Search pointSize", "type pointSize 0.1", "click Save",
                "join w", "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 40", "frame",
                "press J", "tick", "type Search fov", "screen", "click Preset", "screen",
                "type scanFovDeg 999", "click Save", "screen", "click Cancel",
                "mods lidar", "type Search edl", "click Reset", "screen",
                "click Welcome", "screen", "click Next", "esc", "screen", "click Cancel");
        // Save of a boolean and a double only (the mended slip): kept in the file and applied (no EDL pass).
        String config = config();
        assertTrue(config.contains("\nedlEnabled = false\n") && config.contains("\npointSize = 0.1\n"), config);
        assertTrue(out.contains("draws: 1 (lidar:pipeline/points"), out);
        List<String> s = screens(out);
        assertEquals(6, s.size(), out);
        // J opens the scan category; the text filter leaves one row.
        assertTrue(s.get(0).contains("\"Category: scan\"") && s.get(0).contains("EditBox \"scanFovDeg\" value=\"60\"")
                && s.get(0).contains("rows=2"), s.get(0));
        // The first preset only previews its field of view, marked as changed.
        assertTrue(s.get(1).contains("\"Preset: os0\"") && s.get(1).contains("\"scanFovDeg *\"")
                && s.get(1).contains("value=\"90\""), s.get(1));
        // A rejected value shows why, and Save stays on the screen.
        assertTrue(s.get(2).contains("LidarSettingsScreen")
                && s.get(2).contains("tooltip=\"scanFovDeg refused: outside 2..170\""), s.get(2));
        assertTrue(game.log().contains("settings not saved"));
        // Neither the refused Save nor the preview reached the file; Reset only marks defaults as pending.
        assertTrue(config.contains("\nscanFovDeg = 60\n") && config.contains("\nrangeAt10PercentBlocks = 96\n"), config);
        assertTrue(s.get(3).contains("\"Category: all\"") && s.get(3).contains("\"edlEnabled: true *\""), s.get(3));
        assertTrue(s.get(4).contains("WelcomeScreen"), s.get(4));
        assertTrue(s.get(5).contains("LidarSettingsScreen") && s.get(5).contains("edlEnabled: true *"), s.get(5));

        // Reset puts a valid value back in a rejected box, and Save then writes and closes.
        out = game.run("mods lidar", "type Search fov", "type scanFovDeg 999", "click Reset", "click Save", "screen");
        assertTrue(!screens(out).get(0).contains("LidarSettingsScreen") && game.log().contains("settings screen wrote"), out);
    }
}
