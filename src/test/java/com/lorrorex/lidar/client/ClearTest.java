/*
 * Checks the two-press clear on N, once through a whole session and once through clearDecision
 * alone. The test calls clearDecision with the point count, whether a saved file exists and the
 * ticks since the last question.
 */
package com.lorrorex.lidar.client;

import static com.lorrorex.lidar.client.ScanInputHandler.ClearAction.ASK;
import static com.lorrorex.lidar.client.ScanInputHandler.ClearAction.ERASE;
import static com.lorrorex.lidar.client.ScanInputHandler.ClearAction.NOTHING;
import static com.lorrorex.lidar.client.ScanInputHandler.clearDecision;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** N asks, a second press 1..100 ticks later erases the cloud and sets the saved file aside. */
class ClearTest {
    @TempDir
    Path dir;

    @Test
    void clearAsksThenErasesWithinTheWindowAndKeepsTheSavedFile() throws Exception {
        GameSession game = new GameSession(dir);
        // The first N, on a world with no points and no file, yields the empty message. The scan,
        // leave and rejoin then give a restored cloud and a saved file to clear.
        String out = game.run("esc", "join w", "press N", "tick", "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 40",
                "leave", "join w", "tick 40",
                "press N", "press N", "tick", // the same tick: asks again only
                "press Z", "tick 100", "press N", "tick", // 101 ticks after asking: asks again
                "tick 99", "press N", "tick", // 100 ticks after: erases
                "press N", "tick", "leave", "join w", "tick 40", "press N", "tick");
        List<String> hud = GameSession.hud(out);
        assertEquals("The cloud is already empty", hud.get(0), out);
        // The two presses in one tick leave a single question, so the line after it is the scan
        // mode message from Z.
        int asked = hud.indexOf(hud.stream().filter(line -> line.startsWith("Press again")).findFirst().orElseThrow());
        String ask = hud.get(asked);
        assertTrue(ask.matches("Press again to clear [1-9]\\d* points; the saved cloud file will be kept under another name"), ask);
        List<String> after = hud.subList(asked + 1, hud.size());
        assertTrue(after.get(0).startsWith("Scan mode: ") && after.get(1).equals(ask), out);
        String kept = after.get(2).replace("Cloud cleared; the saved file was kept as ", "");
        // The renamed file must hold more than the 12-byte header of magic, version and count, so
        // the erased points were saved in it.
        assertTrue(kept.matches("w\\.lidar\\.\\d+\\.cleared") && Files.size(dir.resolve("lidar").resolve(kept)) > 12, out);
        assertEquals("The cloud is already empty", after.get(3), out);
        // The file set aside is not restored: the next join finds no points (an empty file written on leaving at most).
        assertTrue(after.get(after.size() - 1).matches("Press again to clear 0 points.*|The cloud is already empty"), out);
    }

    @Test
    void clearDecisionNeedsPointsOrAFileAndASecondPressInTheWindow() {
        // Long.MAX_VALUE means no question was asked before.
        long none = Long.MAX_VALUE;
        // Without points or a file nothing happens. With either, 0 ticks since asking asks again,
        // 1 and 100 erase, and 101 asks again.
        assertEquals(List.of(NOTHING, NOTHING, ASK, ASK, ERASE, ERASE, ASK, ASK),
                List.of(clearDecision(0, false, none), clearDecision(0, false, 5), clearDecision(0, true, none),
                        clearDecision(7, false, 0), clearDecision(7, false, 1), clearDecision(0, true, 100),
                        clearDecision(7, true, 101), clearDecision(7, false, none)));
    }
}
