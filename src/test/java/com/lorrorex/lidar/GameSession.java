package com.lorrorex.lidar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in game as a user would: a session of commands on stdin, its stdout read back. */
public final class GameSession {
    final Path gameDir;
    /** The class path the game runs with; a test may swap an entry for a changed copy. */
    public String classPath = System.getProperty("java.class.path");

    public GameSession(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Runs one session in a new game process and returns what it printed on stdout. */
    public String run(String... commands) throws IOException, InterruptedException {
        Path log = gameDir.resolve("session.log");
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString())
                .redirectError(log.toFile())
                .start();
        game.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!game.waitFor(120, TimeUnit.SECONDS) || game.exitValue() != 0) {
            throw new AssertionError("game failed:\n" + out + Files.readString(log));
        }
        return out;
    }

    /** The log the last session wrote on stderr. */
    public String log() throws IOException {
        return Files.readString(gameDir.resolve("session.log"));
    }

    /** The {@code hud:} lines of a session's output. */
    public static List<String> hud(String out) {
        return out.lines().filter(line -> line.startsWith("hud: ")).map(line -> line.substring(5)).toList();
    }
}
