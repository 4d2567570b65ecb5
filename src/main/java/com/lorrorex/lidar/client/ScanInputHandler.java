/*
 * Handles LiDAR input once per client tick while a player and level exist, no screen is open and
 * the game is not paused. Each such tick advances its own tick counter, feeds the profiler, drains
 * queued key presses for settings, world hiding, export, the two-step clear and mode cycling, and
 * updates the loading overlay. While the scan key is held it then runs one scan, which stores the
 * new points, spawns an effect for each stored seq, adds and carves entity points and shows a
 * summary. Static fields carry the clear question, the mode, the hold length and the spin phase
 * across ticks.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.WorldHiding;
import com.lorrorex.lidar.client.gui.LidarSettingsScreen;
import com.lorrorex.lidar.config.Option;
import com.lorrorex.lidar.export.CloudExport;
import com.lorrorex.lidar.scan.ScanEngine;
import com.lorrorex.lidar.scan.ScanMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class ScanInputHandler {

    /**
     * Tick interval of the scanning sound.
     */
    private static final int SOUND_INTERVAL_TICKS = 5;

    /**
     * A gap of zero ticks, as when two clear presses are drained in the same tick, falls below
     * this minimum, so it asks again instead of erasing.
     */
    static final int CLEAR_CONFIRM_MIN_TICKS = 1;

    /**
     * ≈5 s at 20 TPS.
     */
    static final int CLEAR_CONFIRM_MAX_TICKS = 100;

    /**
     * Counts only ticks that pass the guard in onClientTick, so the confirm window measures
     * unpaused ticks with no screen open.
     */
    private static long clientTick;
    /**
     * Long.MIN_VALUE means no clear question is pending; the clear loop turns it into a gap of
     * Long.MAX_VALUE, which always asks.
     */
    private static long clearAskedTick = Long.MIN_VALUE;
    /**
     * Whether the previous tick showed the loading bar, so the loaded message is sent once, on the
     * tick loading ends.
     */
    private static boolean loadingShown;

    private static final float SOUND_VOLUME = 0.18f;
    private static final float SOUND_PITCH = 1.9f;

    /**
     * Randomness handed to the scan engine.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private static ScanMode mode = ScanMode.NORMAL;
    /**
     * Consecutive ticks the scan key has been held; it is 0 during the first scan of a hold, so
     * the sound plays at once and then every fifth tick.
     */
    private static int scanTicks;
    /**
     * Advanced by Config.spinDegPerTick after each scan and wrapped with %, for example 355 plus
     * 10 gives 5.
     */
    private static double azimuthPhaseDeg;

    // EVENT ONLY
    private ScanInputHandler() {}

    @SubscribeEvent
    static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || mc.gui.screen() != null || mc.isPaused())
            return; // no input handling or scanning while a screen is open or the game is paused

        // Incremented only after the guard, so ticks spent paused or in a screen do not count
        // toward the confirm window.
        clientTick++;

        ScanProfiler.tick(LidarClient.STORE.size(), PointCloudRenderer.bufferedPoints());

        // The while loops drain every queued press; the parent screen passed here is the current
        // one, which the guard has left null.
        while (KeyBindings.OPEN_SETTINGS.consumeClick())
            mc.gui.setScreen(new LidarSettingsScreen(mc.gui.screen(), Option.Category.SCAN));

        // Only the display flag flips; the hideWorld option stays as it is.
        while (KeyBindings.TOGGLE_WORLD.consumeClick())
            WorldHiding.set(!WorldHiding.hidden());

        // Each press exports once; an IOException becomes an overlay message instead of leaving
        // the tick handler.
        while (KeyBindings.EXPORT_CLOUD.consumeClick()) {
            try {
                var result = CloudExport.exportCurrentDimension();
                mc.gui.hud.setOverlayMessage(CloudExport.describe(result), false);
            } catch (IOException error) {
                mc.gui.hud.setOverlayMessage(Component
                        .translatable("hud.lidar.export.failed", error.getMessage()), false);
            }
        }

        // The loading bar shows only while segments of a live cloud are still being uploaded;
        // once it is gone, a single "loaded" message follows
        int staleSegments = PointCloudRenderer.staleSegments();
        int totalSegments = PointCloudRenderer.totalSegments();
        // livePoints scans the whole ring, so an empty or fully invalidated cloud never shows the
        // bar.
        boolean loading = PointCloudRenderer.loadingCloud()
                && totalSegments > 0 && LidarClient.STORE.livePoints() > 0;
        if (loading) {
            int percent =
                    PointCloudRenderer.loadedPercent(staleSegments, totalSegments);
            mc.gui.hud.setOverlayMessage(Component.translatable("hud.lidar.loading", percent),
                    false);
        } else if (loadingShown) {
            mc.gui.hud.setOverlayMessage(Component.translatable("hud.lidar.loaded"), false);
        }
        // Set after the branch so the loaded message is sent only on the tick that follows a
        // loading tick.
        loadingShown = loading;

        // Two-step erase: the first press asks, a second press within the confirm window erases
        while (KeyBindings.CLEAR_CLOUD.consumeClick()) {
            // Counts live slots only, so invalidated points are not offered for erasing.
            long points = LidarClient.STORE.livePoints();
            boolean stored = PointCloudSave.hasStoredCloud();
            // Example: asked at tick 40 and pressed again at 90 gives 50, which erases; pressed at
            // 150 gives 110, which asks again and restarts the window.
            long since = clearAskedTick == Long.MIN_VALUE ? Long.MAX_VALUE : clientTick - clearAskedTick;
            switch (clearDecision(points, stored, since)) {
                // Drops any pending question, so a later press must ask first.
                case NOTHING -> {
                    clearAskedTick = Long.MIN_VALUE;
                    mc.gui.hud.setOverlayMessage(
                            Component.translatable("hud.lidar.clear.empty"), false);
                }
                case ASK -> {
                    clearAskedTick = clientTick;
                    mc.gui.hud.setOverlayMessage(Component.translatable(
                            stored ? "hud.lidar.clear.confirm.stored" : "hud.lidar.clear.confirm",
                            points), false);
                }
                case ERASE -> {
                    clearAskedTick = Long.MIN_VALUE;
                    LidarClient.STORE.clear();
                    LidarClient.ENTITY_STORE.clear();
                    // A non-null path has its file name shown in the cleared message.
                    Path kept = PointCloudSave.discardStored();
                    mc.gui.hud.setOverlayMessage(kept == null
                            ? Component.translatable("hud.lidar.cleared")
                            : Component.translatable("hud.lidar.cleared.kept",
                                    kept.getFileName().toString()), false);
                }
            }
        }

        while (KeyBindings.CYCLE_MODE.consumeClick()) {
            mode = mode.next();
            mc.gui.hud.setOverlayMessage(Component.translatable(
                            "hud.lidar.mode_set",
                            Component.translatable("hud.lidar.mode." + mode.id()),
                            format(mode.fovDeg(Config.scanFovDeg))),
                    false);
        }

        // Releasing the key resets the hold counter, so the next hold starts its sound at 0.
        if (!KeyBindings.SCAN.isDown()) {
            scanTicks = 0;
            return;
        }

        runScan(mc, level, player);
        scanTicks++;
    }

    /**
     * An erase needs two presses, {@link #CLEAR_CONFIRM_MIN_TICKS}–
     * {@link #CLEAR_CONFIRM_MAX_TICKS} apart: a single stray tap never wipes anything, and a
     * forgotten pending question expires.
     */
    enum ClearAction {
        NOTHING,
        ASK,
        ERASE
    }

    /**
     * @param ticksSinceAsk {@link Long#MAX_VALUE} while nothing is pending
     */
    static ClearAction clearDecision(long points, boolean stored, long ticksSinceAsk) {
        // A stored save alone is enough to ask, even with no live points.
        if (points == 0 && !stored)
            return ClearAction.NOTHING;
        // Gaps of 1 to 100 ticks inclusive erase; 0, 101 and the Long.MAX_VALUE marker ask.
        if (ticksSinceAsk < CLEAR_CONFIRM_MIN_TICKS
                || ticksSinceAsk > CLEAR_CONFIRM_MAX_TICKS)
            return ClearAction.ASK;
        return ClearAction.ERASE;
    }

    private static void runScan(Minecraft mc, ClientLevel level, LocalPlayer player) {
        long scanStarted = ScanProfiler.start();
        ScanEngine.ScanResult result =
                ScanEngine.scan(level, player, mode, RANDOM, azimuthPhaseDeg);
        ScanProfiler.end(ScanProfiler.Stage.SCAN, scanStarted);
        ScanProfiler.countRays(result.emittedRays());
        // The phase advances once per scan, so each scan starts its sweep at a different azimuth.
        azimuthPhaseDeg = (azimuthPhaseDeg + Config.spinDegPerTick) % 360.0;

        PointCloudStore store = LidarClient.STORE;
        long storeStarted = ScanProfiler.start();
        // addAll returns how many points it stored, and those occupy consecutive seqs ending at
        // endSeq, so the loop below visits only this scan's points.
        int added =
                store.addAll(result.points(), level.getGameTime(), player.getEyePosition(1.0f));
        ScanProfiler.end(ScanProfiler.Stage.STORE, storeStarted);
        ScanProfiler.countAccepted(added);
        // Only the points this scan actually stored
        for (long seq = store.endSeq() - added; seq < store.endSeq(); seq++) {
            LidarClient.spawnStoredPoint(level, store, seq);
        }

        LidarClient.ENTITY_STORE.addAll(result.entityPoints());

        long carveStarted = ScanProfiler.start();
        // Runs after this scan's entity points are added to the entity store.
        int carved =
                GhostCarve.carve(LidarClient.ENTITY_STORE, result.sensorOrigin(), result.carveEnds(),
                        result.carveEndCount());
        ScanProfiler.end(ScanProfiler.Stage.CARVE, carveStarted);
        ScanProfiler.countCarved(carved);

        Vec3 eye = player.getEyePosition(1.0f);
        // With an interval of 5 the sound plays at hold ticks 0, 5, 10 and so on.
        if (Config.scanSound && scanTicks % SOUND_INTERVAL_TICKS == 0) {
            level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.PLAYERS, SOUND_VOLUME, SOUND_PITCH, false);
        }

        // Set last in the tick, so it replaces any loading or mode message set earlier in the same
        // tick.
        mc.gui.hud.setOverlayMessage(summary(level, player, result.points().size()), false);
    }

    private static Component summary(ClientLevel level, LocalPlayer player, int hits) {
        Component modeName = Component.translatable("hud.lidar.mode." + mode.id());
        double dist = ScanEngine.centerDistanceBlocks(level, player, Config.maxRange);
        // A negative distance is shown as a dash.
        String dstStr = dist < 0 ? "-" : format(dist);
        // The drawn count depends on the render tier; any other tier draws particles
        String drawn = switch (PointCloudRenderer.tier()) {
            case DEPTH_CUES -> Integer.toString(PointCloudRenderer.bufferedPoints());
            case PLAIN -> PointCloudRenderer.bufferedPoints() + "/plain";
            default -> "particles";
        };
        // hits is the scan's raw point count, while the store size is the ring's fill and may be
        // lower or higher.
        return Component.translatable(
                "hud.lidar.scan", modeName, hits, LidarClient.STORE.size(), drawn,
                LidarClient.ENTITY_STORE.size(), dstStr);
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal point a dot in any locale; 12.345 becomes 12.3.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
