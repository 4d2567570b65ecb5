package com.lorrorex.lidar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hidden world draws no sky, clouds, weather or block entities, and entities per their switches. */
class HideWorldTest {
    @TempDir
    Path dir;

    /** Session lines that join a rainy world with a named zombie, a pig, a named item and a named text display. */
    private static final String WORLD = "esc\njoin w\nweather rain\nentity zombie 2 64 5 Bob\nentity pig 3 64 5\n"
        + "entity item 1 64 5 Stack\nentity text_display 0 64 5 Sign";

    /** The frame lines of a session, one string per frame, without the pass and particle lines. */
    private static List<String> frames(String out) {
        return List.of(out.lines().filter(l -> l.startsWith("frame: ") && !l.contains("pass ") && !l.contains("particles"))
            .map(l -> l.substring(7)).reduce("", (a, b) -> a + b + "\n").split("(?=sky: )"));
    }

    @Test
    void hiddenWorldShowsOnlyWhatTheSwitchesAllowAndBTogglesIt() throws Exception {
        GameSession game = new GameSession(dir);
        String hidden = "sky: not drawn\nclouds: not drawn\nweather: none\n"
            + "entity bodies: 2 (minecraft:item, minecraft:text_display)\nname tags: 3 (Bob, Stack, Sign)\nblock entities: not drawn\n";
        String shown = "sky: drawn\nclouds: drawn\nweather: rain\nentity bodies: 4 (minecraft:zombie, minecraft:pig, "
            + "minecraft:item, minecraft:text_display)\nname tags: 3 (Bob, Stack, Sign)\nblock entities: drawn\n";
        String out = game.run(WORLD, "frame", "press B", "tick", "frame", "press B", "tick", "frame");
        assertEquals(List.of(hidden, shown, hidden), frames(out), out);

        Path config = dir.resolve("config/lidar-client.toml");
        Files.writeString(config, Files.readString(config).replace("scannerShowItems = true", "scannerShowItems = false")
            .replace("scannerShowDisplays = true", "scannerShowDisplays = false")
            .replace("scannerShowNameTags = true", "scannerShowNameTags = false"));
        out = game.run(WORLD, "frame");
        assertEquals(List.of(hidden.replaceAll("\\d \\(.*", "0")), frames(out), out);
    }
}
