/*
 * Tests saving and restoring the point cloud. It first runs game sessions that leave, rejoin and
 * switch worlds, reading the point count from the clear question. It then calls
 * PointCloudSave.write and read directly on a one-point store and on damaged copies of its file.
 */
package com.lorrorex.lidar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.GameSession;
import com.lorrorex.lidar.scan.ScanPoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloud is saved on leaving a world and restored on joining it again. */
class PointCloudSaveTest {
    @TempDir
    Path dir;

    /** The last clear question of a session; it names the number of points in the cloud. */
    private static String ask(String out) {
        // reduce keeps the last matching line; the result is empty text when the session asked
        // nothing.
        return GameSession.hud(out).stream().filter(line -> line.startsWith("Press again")).reduce((a, b) -> b).orElse("");
    }

    @Test
    void leavingSavesAndRejoiningRestoresOnlyThatWorld() throws Exception {
        GameSession game = new GameSession(dir);
        // This session ends on quit without leave, and the next one expects the same count after
        // joining w, so quitting must save the cloud too.
        String scanned = ask(game.run("esc", "join w", "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 40", "press N", "tick"));
        String points = scanned.replaceAll("\\D+", " ").trim();
        assertTrue(Integer.parseInt(points) > 0, scanned);

        // The other world has no file, so its first N reports an empty cloud.
        String out = game.run("join w", "tick 40", "press N", "tick", "leave", "join other", "tick 200", "press N", "tick");
        assertTrue(ask(out).startsWith("Press again to clear " + points + " points;"), out);
        assertTrue(GameSession.hud(out).contains("The cloud is already empty"), out);

        Path config = dir.resolve("config/lidar-client.toml");
        Files.writeString(config, Files.readString(config).replace("savePointCloud = true", "savePointCloud = false"));
        // With saving off, joining does not read the file, yet the file still exists, so N asks
        // about 0 points instead of reporting an empty cloud.
        out = game.run("join w", "tick", "press N", "tick");
        assertTrue(ask(out).startsWith("Press again to clear 0 points;"), out);
    }

    @Test
    void savedPointsReadBackWhileDamagedFilesAreLeftAlone() throws Exception {
        Config.maxStoredPoints = 1000;
        ResourceKey<net.minecraft.world.level.Level> nether =
                ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:the_nether"));
        PointCloudStore store = new PointCloudStore();
        // One nether point at level 3 with intensity 200, classification 2 and scan angle 15000,
        // so each written field has a distinct value to compare.
        store.restore(List.of(new ScanPoint(new Vec3(1.5, 64.25, -3.75), 0x123456, nether, 200, (byte) 2, (short) 15000)),
                new byte[] {3});
        Path file = dir.resolve("w.lidar");
        PointCloudSave.write(store, file);

        PointCloudStore back = new PointCloudStore();
        assertEquals(1, PointCloudSave.read(back, file));
        assertEquals(fields(store, store.oldestSeq()), fields(back, back.oldestSeq()));
        assertEquals(List.of(0x123456, 200, (byte) 2, (short) 15000, 3, nether), fields(back, back.oldestSeq()).subList(3, 9));

        byte[] whole = Files.readAllBytes(file);
        // Cutting the last 3 bytes ends the file inside the point's scan angle and level, and 8
        // arbitrary bytes fail the magic check. Both must return 0 and leave the file in place.
        for (byte[] damaged : List.of(Arrays.copyOf(whole, whole.length - 3), new byte[] {1, 2, 3, 4, 5, 6, 7, 8})) {
            Files.write(file, damaged);
            assertEquals(0, PointCloudSave.read(back, file));
            assertTrue(Files.exists(file));
        }
        // The failed reads restored nothing, so the store keeps the one point read earlier.
        assertEquals(1, back.livePoints());
    }

    private static List<Object> fields(PointCloudStore store, long seq) {
        return List.of(store.x(seq), store.y(seq), store.z(seq), store.color(seq), store.intensity8(seq),
                store.classification(seq), store.scanAngleRaw(seq), store.level(seq), store.dimension(seq));
    }
}
