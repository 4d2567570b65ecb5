package com.lorrorex.lidar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the cloud is saved on leaving a world and restored on joining it again. */
class PointCloudSaveTest {
    private static final String[] SCAN = {"esc", "join w", "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 40"};

    @TempDir
    Path dir;

    /** The confirm question names the number of points now in the cloud. */
    private static String ask(String out) {
        return GameSession.hud(out).stream().filter(line -> line.startsWith("Press again")).reduce((a, b) -> b).orElse("");
    }

    @Test
    void leavingSavesAndRejoiningRestores() throws Exception {
        GameSession game = new GameSession(dir);
        String before = ask(game.run(concat(SCAN, "press N", "tick")));
        String out = game.run("esc", "join w", "tick 200", "press N", "tick", "leave", "join other", "press N", "tick");
        assertTrue(before.contains("clear 1"), before);
        assertTrue(ask(out).startsWith(before.substring(0, before.indexOf(';') < 0 ? before.length() : before.indexOf(';'))), out);
        assertTrue(GameSession.hud(out).contains("The cloud is already empty"), out);
    }

    private static String[] concat(String[] first, String... rest) {
        String[] all = java.util.Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }
}
