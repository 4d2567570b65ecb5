package com.lorrorex.lidar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.GameSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GPU point renderer and its fallbacks; the loading bar after a restored cloud. */
class RenderTest {
    @TempDir
    Path dir;

    /** The point pass's draws ("pipeline vertices") of the session's last frame. */
    private static List<String> draws(String out) {
        String line = out.lines().filter(l -> l.startsWith("frame: pass lidar:points draws: ")).reduce((a, b) -> b).orElseThrow();
        return line.contains("(") ? List.of(line.replaceAll(".*\\((.*)\\)", "$1").split(", ")) : List.of();
    }

    @Test
    void pointsAreDrawnBySegmentWithEdlAndFallBackToVanillaPoints() throws Exception {
        GameSession game = new GameSession(dir);
        List<String> draws = draws(game.run("esc", "join w", "fill -5 60 6 5 70 6 stone", "hold V 3", "tick 5", "frame"));
        assertEquals(2, draws.size(), draws.toString());
        assertTrue(draws.get(0).matches("lidar:pipeline/points [1-9]\\d*") && draws.get(1).equals("lidar:pipeline/edl 3"), draws.toString());

        // Without thinning a long scan fills more than one 32768-point segment; each is one draw.
        Path config = dir.resolve("config/lidar-client.toml");
        Files.writeString(config, Files.readString(config).replace("edlEnabled = true", "edlEnabled = false")
            .replace("pointSpacing = 0.15", "pointSpacing = 0.0"));
        String out = game.run("join w", "fill -5 60 6 5 70 6 stone", "hold V 70", "tick 5", "frame", "leave", "join w", "tick 40");
        draws = draws(out);
        assertTrue(draws.size() >= 2 && draws.stream().allMatch(d -> d.startsWith("lidar:pipeline/points ")), draws.toString());

        // Rejoining restores the saved cloud; the bar runs up while the buffers catch up, then says so.
        List<String> bar = GameSession.hud(out.substring(out.lastIndexOf("frame: particles")));
        assertEquals("Cloud loaded", bar.get(bar.size() - 1), out);
        List<Integer> percents = bar.subList(0, bar.size() - 1).stream()
            .map(l -> Integer.parseInt(l.replaceAll("Loading the cloud: (\\d+)%", "$1"))).toList();
        assertTrue(percents.size() > 2 && percents.equals(percents.stream().sorted().distinct().toList()), bar.toString());

        // A ring of 40000 slots ends inside its second segment: wrapped, it still draws each point once.
        Files.writeString(config, Files.readString(config).replace("maxStoredPoints = 10000000", "maxStoredPoints = 40000")
            .replace("raysPerTick = 512", "raysPerTick = 4096"));
        out = game.run("join x", "fill -8 56 6 8 72 6 stone", "hold V 12", "tick 5", "frame");
        List<String> hud = GameSession.hud(out);
        assertEquals(List.of("40000", 40000), List.of(hud.get(hud.size() - 1).replaceAll(".*stored (\\d+).*", "$1"),
            draws(out).stream().mapToInt(d -> Integer.parseInt(d.replaceAll("\\D+", ""))).sum()), out);

        // Without the mod's shaders the vanilla point pipeline draws the cloud, and the log says why.
        Path classes = Path.of("target/classes").toAbsolutePath(), copy = dir.resolve("classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> !f.toString().contains("assets/lidar/shaders")).toList()) {
                Files.copy(file, copy.resolve(classes.relativize(file).toString()));
            }
        }
        game.classPath = Stream.of(game.classPath.split(File.pathSeparator))
            .map(entry -> Path.of(entry).toAbsolutePath().equals(classes) ? copy.toString() : entry)
            .collect(Collectors.joining(File.pathSeparator));
        draws = draws(game.run("join w", "tick", "frame"));
        assertTrue(!draws.isEmpty() && draws.stream().allMatch(d -> d.startsWith("minecraft:pipeline/debug_points ")), draws.toString());
        assertTrue(game.log().contains("falling back to the vanilla point pipeline"), game.log());
    }
}
