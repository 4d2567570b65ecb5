/*
 * Drives a scripted game session through scans, the mode cycle, the area map scan and block
 * removal, then checks the HUD lines, sounds and exported PLY points that the session prints or
 * writes. Most tests write their own config file before the session starts. exported() decodes the
 * file that the K key writes into the temporary directory.
 */
package com.lorrorex.lidar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scan, mode cycle, area map scan and block changes in the stand-in game. */
class ScanTest {
    @TempDir
    Path dir;

    private static final String WALL = "fill -5 60 6 5 70 6 stone";

    /**
     * The config file must exist before the GameSession is built, and the given text is the file's
     * whole content.
     */
    private GameSession game(String config) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/lidar-client.toml"), config);
        return new GameSession(dir);
    }

    /** The points of the session's PLY export: x, y, z in game axes, and colour. */
    private List<double[]> exported() throws Exception {
        byte[] bytes;
        // This takes the first file the listing yields, and the listing order is not specified, so
        // it relies on each test exporting once.
        try (var files = Files.list(dir.resolve("lidar/export"))) {
            bytes = Files.readAllBytes(files.findFirst().orElseThrow());
        }
        // ISO-8859-1 maps every byte to one char, so the index is a byte offset; adding 11 skips
        // the length of "end_header\n" itself.
        int start = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("end_header\n") + 11;
        ByteBuffer in = ByteBuffer.wrap(bytes, start, bytes.length - start).order(ByteOrder.LITTLE_ENDIAN);
        List<double[]> points = new ArrayList<>();
        while (in.hasRemaining()) {
            // Each vertex stores the game's y third, so the reads go x, z, y and the array puts y
            // back in second place.
            double x = in.getDouble(), z = in.getDouble(), y = in.getDouble();
            // The three colour bytes are read in order as red, green and blue and packed into
            // 0xRRGGBB; the & 255 undoes the sign extension of byte.
            points.add(new double[] {x, y, z, (in.get() & 255) << 16 | (in.get() & 255) << 8 | in.get() & 255});
            // This skips the 7 remaining bytes, so a vertex spans 34 bytes: 3 × 8 for the
            // coordinates, 3 for colour and 7 more.
            in.position(in.position() + 7);
        }
        return points;
    }

    /**
     * Reads the digits after the label in a HUD line; if the label is missing the line stays whole
     * and parseInt throws.
     */
    private static int num(String line, String label) {
        return Integer.parseInt(line.replaceAll(".*" + label + " (\\d+).*", "$1"));
    }

    /**
     * Each click sound maps to "s" and each HUD line with "| hits " maps to "h", so the joined
     * string fixes how clicks and summaries interleave over the two holds and the export.
     */
    @Test
    void scanPutsPointsOnWallAndZombieAndClicks() throws Exception {
        String out = game("exportFormat = \"ply\"\n").run("esc", "join w", WALL, "entity zombie 0.5 64 3",
                "hold V 11", "tick", "hold V 1", "tick 40", "press K", "tick");
        assertEquals("shhhhhshhhhhsh" + "sh", out.lines().filter(l -> l.equals("sound: minecraft:ui.button.click")
                || l.contains("| hits ")).map(l -> l.startsWith("sound") ? "s" : "h").collect(Collectors.joining()), out);
        // Only the normal cone's summaries at distance 5.5 are kept; index 11 is the twelfth, and
        // it is compared with the first to show that the store grew.
        List<String> sums = GameSession.hud(out).stream().filter(l -> l.startsWith("Cone normal | hits ") && l.endsWith("| distance 5.5")).toList();
        int entities = num(sums.get(11), "entities");
        assertTrue(num(sums.get(11), "hits") > 0 && num(sums.get(11), "stored") > num(sums.get(0), "stored") && entities > 0, out);

        int points = 0;
        for (double[] p : exported()) {
            // Points coloured 0xFF33FF are taken as the zombie's and must lie within half a block
            // of its x 0.5 and z 3, between y 63.9 and 66.1.
            if (p[3] == 0xFF33FF) {
                assertTrue(Math.abs(p[0] - 0.5) < 0.5 && p[1] > 63.9 && p[1] < 66.1 && Math.abs(p[2] - 3) < 0.5, "zombie point");
            } else {
                assertTrue(Math.abs(p[2] - 6) < 0.2, "wall point at z " + p[2]);
                int rgb = (int) p[3];
                // The nested hypot gives the 3D distance from (0.5, 65.62, 0.5), and the hue grows
                // by 0.7 per 48 blocks; a wall point at (0.5, 65.62, 6) is 5.5 away and expects
                // hue 0.7 × 5.5 / 48 ≈ 0.080.
                double range = Math.hypot(Math.hypot(p[0] - 0.5, p[1] - 65.62), p[2] - 0.5);
                assertEquals(0.7 * range / 48, Color.RGBtoHSB(rgb >> 16, rgb >> 8 & 255, rgb & 255, null)[0], 0.01, "distance hue");
            }
            points++;
        }
        // The exported points are the stored hits plus the entity points counted in the same
        // summary.
        assertEquals(num(sums.get(11), "stored") + entities, points);
    }

    @Test
    void materialColourIsTheTextureTintedForGrass() throws Exception {
        game("exportFormat = \"ply\"\ncolorMode = \"material\"\n").run("esc", "join w", WALL, "fill 1 60 6 5 70 6 grass_block",
                "hold V 2", "press K", "tick");
        int grass = 0; // the texture colour times the plains grass tint 0x91BD59
        // Each 8-bit channel of the map colour is multiplied by the tint's channel and divided by
        // 255 with truncation, one channel per shift of 0, 8 and 16.
        for (int shift = 0; shift < 24; shift += 8) grass |= (MapColor.GRASS.col >> shift & 255) * (0x91BD59 >> shift & 255) / 255 << shift;
        List<double[]> points = exported();
        for (double[] p : points) {
            // Stone reaches x 1 and grass starts there, so points within 0.05 of that seam are
            // skipped.
            if (Math.abs(p[0] - 1) > 0.05) assertEquals(p[0] > 1 ? grass : MapColor.STONE.col, (int) p[3], "at x " + p[0]);
        }
        // Both materials must appear, so the loop cannot pass on an empty or one-sided export.
        assertTrue(points.stream().anyMatch(p -> p[0] < 0) && points.stream().anyMatch(p -> p[0] > 2));
    }

    @Test
    void cycleModeShowsEachModeWithItsFieldOfView() throws Exception {
        // Five Z presses go through four modes and back to the normal cone, and each tick gives
        // one HUD line.
        assertEquals(List.of("Cone wide, field of view 120.0°", "Spin, field of view 90.0°", "Line, field of view 60.0°",
                "Cone narrow, field of view 15.0°", "Cone normal, field of view 60.0°"),
                GameSession.hud(new GameSession(dir).run("esc", "join w", "press Z", "tick", "press Z", "tick", "press Z",
                        "tick", "press Z", "tick", "press Z", "tick")).stream().map(l -> l.replace("Scan mode: ", "")).toList());
    }

    @Test
    void areaMapScanFloodsTheRoomAndStops() throws Exception {
        // This is a stone box around a 15 × 6 × 15 air space (x and z from -7 to 7, y from 64 to
        // 69), which is the 1350 cells the done message reports.
        String room = "fill -8 63 -8 8 70 8 stone", air = "fill -7 64 -7 7 69 7 air";
        List<String> hud = GameSession.hud(game("mapScanBlocksPerTick = 200\nmaxStoredPoints = 10000\n").run("esc", "join w",
                room, air, "press H", "tick 10", "press H", "tick", "press H", "tick",
                "press H", "tick", "dimension minecraft:the_nether", "tick 40", room, air, "press H", "tick 10"));
        // indexOf gives -1 when the message is missing, and that fails done > 1.
        int done = hud.indexOf("Area map scan done: 7290 points from 1350 cells");
        assertTrue(done > 1 && hud.subList(0, done).stream().allMatch(l -> l.startsWith("Mapping: ")), hud.toString());
        // A second press stops; the scan started before the dimension change ends there, so H starts a new one.
        assertEquals(List.of("Mapping: 0 points, 304 cells", "Area map scan stopped (radius 32)", "Mapping: 0 points, 304 cells",
                "Mapping: 594 points, 304 cells"), hud.subList(done + 1, done + 5));
        // With maxStoredPoints at 10000 and 7290 points already stored from the first room, the
        // nether scan reaches the cap and ends with this message.
        assertTrue(hud.get(hud.size() - 1).startsWith("Area map scan stopped, the cloud is full: "), hud.toString());
    }

    @Test
    void removedBlocksLoseTheirPoints() throws Exception {
        // A world left at a later game time first: the next world's first sweep still starts at once.
        List<String> hud = GameSession.hud(game("exportFormat = \"ply\"\n").run("esc", "join a", "tick 300", "leave", "join w", WALL,
                "hold V 3", "tick 40", "press N", "tick", "fill -5 60 6 0 70 6 air", "tick 120", "press N", "tick", "press K", "tick"));
        // Each "Press again" line carries the count a clear would remove; the second one comes
        // after the air fill, so it must be smaller and must match the number of exported points.
        List<Integer> counts = hud.stream().filter(l -> l.startsWith("Press again")).map(l -> num(l, "clear")).toList();
        List<double[]> left = exported();
        assertTrue(counts.size() == 2 && counts.get(1) < counts.get(0) && counts.get(1) == left.size(), hud.toString());
        // The points behind the face, inside the removed blocks, are gone; the block next to them keeps its points.
        assertTrue(left.stream().noneMatch(p -> p[0] < 1 && p[2] >= 6) && left.stream().anyMatch(p -> p[0] >= 1 && p[0] < 2));
    }
}
