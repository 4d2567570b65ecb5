/*
 * Runs export through a scripted game session and checks the files written, then tests the
 * writers' limits in-process. The session first exports an empty cloud, then exports once per
 * format after rewriting exportFormat and rejoining. checkExport reads each file in lidar/export,
 * checks its header and size against the point count, and deletes it so the next export starts
 * from an empty directory.
 */
package com.lorrorex.lidar.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** K exports the cloud of the player's dimension as LAS 1.4 format 7, PLY or both. */
class ExportTest {
    @TempDir
    Path dir;

    @Test
    void exportWritesEachChosenFormatWithTheCountAndBoundsOfTheScan() throws Exception {
        GameSession game = new GameSession(dir);
        // The first K comes before any block is filled, so the first HUD line is the empty-cloud
        // failure.
        List<String> hud = GameSession.hud(game.run("esc", "join w", "press K", "tick",
                "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 40", "press K", "tick", "press N", "tick"));
        assertEquals("Export failed: lidar: the cloud holds no points of this dimension", hud.get(0));
        // The last HUD line is the one N produces, and all of its digits joined together give the
        // point count.
        long points = Long.parseLong(hud.get(hud.size() - 1).replaceAll("\\D+", ""));
        checkExport(hud, points, "las");
        Path config = dir.resolve("config/lidar-client.toml");
        for (String format : List.of("ply", "both")) {
            // Only the exportFormat value is rewritten before the session rejoins and exports
            // again.
            Files.writeString(config, Files.readString(config).replaceAll("exportFormat = \"\\w+\"",
                    "exportFormat = \"" + format + "\""));
            checkExport(GameSession.hud(game.run("join w", "tick 40", "press K", "tick")), points,
                    format.equals("both") ? "las ply" : format);
        }
    }

    /** Checks and deletes the files in lidar/export, which the last export message names. */
    private void checkExport(List<String> hud, long points, String extensions) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir.resolve("lidar/export"))) {
            // Sorting puts .las before .ply, which matches the "las ply" expected for both.
            files = list.sorted().toList();
        }
        assertEquals(extensions, String.join(" ", files.stream().map(f -> f.toString().replaceAll(".*\\.", "")).toList()));
        String names = String.join(", ", files.stream().map(f -> f.getFileName().toString()).toList());
        // \Q and \E quote the file names so their dots match literally, and the time may be any
        // number of ms.
        assertTrue(hud.stream().anyMatch(line -> line.matches("Exported " + points + " points to \\Q" + names
                + "\\E in \\d+ ms")), hud.toString());
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            if (file.toString().endsWith(".las")) checkLas(bytes, points);
            else { // PLY: the vertex count in the header, then 34 bytes a vertex
                // US-ASCII gives one char per byte, so the header's length equals its byte count.
                String head = new String(bytes, StandardCharsets.US_ASCII).replaceAll("(?s)end_header\n.*", "end_header\n");
                assertTrue(head.contains("\nelement vertex " + points + "\n"), head);
                // Each vertex takes 34 bytes: three 8-byte coordinates, three colour bytes and
                // seven more.
                assertEquals(head.length() + 34 * points, bytes.length);
            }
            Files.delete(file);
        }
    }

    /** LAS header fields, and bounds that enclose the decoded points exactly, with height (Minecraft y) third. */
    private static void checkLas(byte[] bytes, long points) {
        ByteBuffer las = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("LASF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        // These are LAS 1.4 header fields: version major and minor at 24 and 25, header size 375
        // at 94, offset to the points 375 at 96, format 7 at 104, record length 36 at 105 and the
        // 64-bit point count at 247. The file must be the header plus 36 bytes per point.
        assertEquals(List.of(1L, 4L, 375L, 375L, 7L, 36L, points, 375 + 36 * points), List.of((long) las.get(24),
                (long) las.get(25), (long) las.getShort(94), (long) las.getInt(96), (long) las.get(104),
                (long) las.getShort(105), las.getLong(247), (long) bytes.length));
        for (int axis = 0; axis < 3; axis++) {
            // Scale and offset are three doubles each, starting at 131 and 155; the bounds from
            // 179 alternate max and min per axis, which gives the stride of 16.
            double scale = las.getDouble(131 + 8 * axis), offset = las.getDouble(155 + 8 * axis);
            double max = las.getDouble(179 + 16 * axis), min = las.getDouble(187 + 16 * axis);
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int i = 0; i < points; i++) {
                // Each record begins with X, Y and Z as 32-bit integers, and the value is integer
                // × scale + offset.
                double v = las.getInt(375 + 36 * i + 4 * axis) * scale + offset;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            assertEquals(min, lo, 0.001);
            assertEquals(max, hi, 0.001);
            // Axis 2 is height, so the wall's y of 60 to 71 is checked third; axis 1 is the wall's
            // face at z 6.
            double[] range = {-5, 6, 5.5, 6.001, 60, 71}; // the wall: x -5..6, its face at z 6, y 60..71
            assertTrue(min >= range[2 * axis] && max <= range[2 * axis + 1], "axis " + axis + ": " + min + ".." + max);
        }
    }

    @Test
    void writersRefuseWhatTheFormatsCannotHold() throws Exception {
        double scale = LasWriter.COORDINATE_SCALE;
        // A coordinate is representable up to Integer.MAX_VALUE steps of the scale away from the
        // offset, and not one step more; scaled throws beyond that.
        assertTrue(LasWriter.representable(100 + Integer.MAX_VALUE * scale, 100));
        assertFalse(LasWriter.representable(100 + (Integer.MAX_VALUE + 1.0) * scale, 100));
        assertThrows(IllegalArgumentException.class, () -> LasWriter.scaled(5 + (Integer.MAX_VALUE + 1.0) * scale, 5));
        // A point 0.5 above the offset is 512 steps, and 0.6 of a step more rounds up to 513.
        assertEquals(List.of(512, 513), List.of(LasWriter.scaled(100.5, 100), LasWriter.scaled(100.5 + 0.6 * scale, 100)));
        // Channels widen by × 257, so 128 gives 32896 and 255 gives 65535, and 300 is capped at
        // 65535.
        assertEquals(List.of(32896, 65535, 65535), List.of(LasWriter.channelTo16Bit(128),
                LasWriter.channelTo16Bit(255), LasWriter.channelTo16Bit(300)));

        LasWriter las = new LasWriter(new ByteArrayOutputStream(), 2, 0, 0, 0, 1, 1, 1);
        // One point is written to each writer set up with these arguments, and close then throws
        // IOException.
        las.writePoint(0.5, 0.5, 0.5, 0, 0, 0, 0, (byte) 1, 1, 1, 0, 1, (short) 0);
        assertThrows(IOException.class, las::close);
        PlyWriter ply = new PlyWriter(new ByteArrayOutputStream(), 0);
        ply.writePoint(0, 0, 0, 0, 0, 0, 0, (byte) 1, (short) 0);
        assertThrows(IOException.class, ply::close);

        CloudExport.Bounds bounds = new CloudExport.Bounds();
        // accept takes x, y and z first; the NaN point is counted only in nonFinite and leaves
        // count and the bounds as the first point set them.
        bounds.accept(10, 64, -5, 0, 0, (byte) 1, (short) 0);
        bounds.accept(Double.NaN, 0, 0, 0, 0, (byte) 1, (short) 0);
        assertEquals(List.of(1L, 1L, -5.0, 64.0), List.of(bounds.count, bounds.nonFinite, bounds.minY, bounds.maxZ));
    }
}
