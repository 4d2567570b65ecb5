/*
 * Covers the particle fallback and the resource reload. The first test turns the GPU renderer off
 * in the config and counts particle frame lines in a session. The second counts model measurements
 * in the log across a reload. It then repaints the stone sprite inside the test JVM and calls the
 * mod's reload listeners by hand to see the cached top colour drop.
 */
package com.lorrorex.lidar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrorex.lidar.GameSession;
import com.lorrorex.lidar.scan.BlockTexture;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The particle fallback, and the resource reload emptying the scan caches. */
class ParticleReloadTest {
    @TempDir
    Path dir;

    @Test
    void withoutTheGpuRendererStoredAndEntityPointsComeBackAsParticlesInRange() throws Exception {
        GameSession game = new GameSession(dir);
        // This first session only writes the config file, so the next line can edit it.
        game.run("esc");
        Path config = dir.resolve("config/lidar-client.toml");
        // A shorter point lifetime and render range than the defaults let the session reach both
        // an expired frame and an out-of-range frame.
        Files.writeString(config, Files.readString(config).replace("gpuPointRenderer = true", "gpuPointRenderer = false")
                .replace("pointLifetimeTicks = 200", "pointLifetimeTicks = 20").replace("renderRange = 96", "renderRange = 16"));
        // A first world's clock runs ahead of the second's: its entity points set the refresh timer.
        String out = game.run("join a", "entity zombie 0.5 64 3", "hold V 3", "tick 300", "leave",
                "join w", "fill -5 60 6 5 70 6 stone", "entity zombie 0.5 64 3", "hold V 3", "press N", "tick",
                "player 0.5 64 -100 0 0", "tick 25", "frame", // out of range once the scan's particles expired
                "player 0.5 64 0.5 0 0", "tick 3", "frame", "tick 25", "frame"); // a refresh every 3 ticks
        List<String> hud = GameSession.hud(out);
        // The stored count is every digit of the last HUD line, and the entity count is the figure
        // after "entities" on the line before. The frames in range must show their sum.
        int stored = Integer.parseInt(hud.get(hud.size() - 1).replaceAll("\\D+", ""));
        int entities = Integer.parseInt(hud.get(hud.size() - 2).replaceAll(".*entities (\\d+).*", "$1"));
        String all = Integer.toString(stored + entities);
        // Expected frames: 0 at z -100, then the full sum just after returning, and again 25 ticks
        // later.
        assertEquals(List.of("0", all, all), out.lines().filter(line -> line.startsWith("frame: particles: "))
                .map(line -> line.substring(18)).toList(), out);
    }

    private static int colourOfTop(BlockState state) {
        return BlockTexture.colourOf(state, null, new BlockPos(0, 0, 0), new Vec3(0, 1, 0));
    }

    @Test
    void reloadEmptiesTheBlockModelAndBlockTextureCaches() throws Exception {
        GameSession game = new GameSession(dir);
        game.run("esc", "join w", "fill -3 63 4 3 63 4 stone_slab", "hold V 2", "reload", "hold V 2");
        // The slab's model is measured once per empty BlockModelShape cache.
        assertEquals(2, game.log().lines().filter(line -> line.contains("block model vertex units measured")).count());

        // The remaining checks run in the test JVM itself and need a Minecraft instance, made here
        // only if none exists yet.
        if (Minecraft.getInstance() == null) new Minecraft(dir.toFile());
        BlockState stone = Blocks.STONE.defaultBlockState();
        int before = colourOfTop(stone);
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(stone)
                .collectParts(RandomSource.create(0), parts, ModelData.EMPTY);
        // A resource pack repaints the stone texture: the cached colour holds until the reload.
        NativeImage image = parts.get(0).getQuads(Direction.UP).get(0).materialInfo().sprite().contents().getOriginalImage();
        // XOR with 0x404040 flips one bit in each of red, green and blue, so the new colour always
        // differs: a top of 0x7F7F7F becomes 0x3F3F3F. The high byte keeps the pixels opaque.
        image.fillRect(0, 0, 16, 16, 0xFF000000 | (before ^ 0x404040));
        assertEquals(before, colourOfTop(stone));
        // Registers the mod's reload listeners into a fresh event and calls each one directly with
        // a null resource manager, without a real reload.
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        LidarParticleProviders.onRegisterReloadListeners(event);
        event.listeners().forEach(listener -> listener.onResourceManagerReload(null));
        assertEquals(before ^ 0x404040, colourOfTop(stone));
        image.fillRect(0, 0, 16, 16, 0xFF000000 | before); // back as it was for other tests in this JVM
        // A second reload drops the painted colour from the cache as well.
        event.listeners().forEach(listener -> listener.onResourceManagerReload(null));
    }
}
