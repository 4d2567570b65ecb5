/*
 * On each client tick it first checks that the point cloud renderer is inactive, points are held,
 * and a refresh interval of game time has passed. Only then does it spawn one particle per held
 * entity point within render range. Each batch is given the interval as its lifetime, so it lasts
 * until the next refresh.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.particle.LidarPointOptions;
import com.lorrorex.lidar.scan.ScanPoint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically redraws the held entity points as particles that last one refresh
 * interval, unless the point cloud renderer is active.
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class EntityPointTracker {

    /**
     * Shared across levels and starts at -1; compared by difference, and a game time behind it
     * (another world's clock) refreshes at once.
     */
    private static long lastRefreshTick = -1;

    private EntityPointTracker() {}

    @SubscribeEvent
    static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            return;
        }
        if (PointCloudRenderer.active()) {
            return;
        }

        EntityPointStore store = LidarClient.ENTITY_STORE;
        int size = store.size();
        if (size == 0) {
            return;
        }

        long now = level.getGameTime();
        // Clamped to at least 1, so particles always get a lifetime of at least one tick.
        int refreshTicks = Math.max(1, Config.entityRefreshTicks);
        // A refresh is skipped only while now is at or after the last refresh and less than one
        // interval has passed. Example: with interval 10 and last refresh 100, ticks 101–109 skip
        // and tick 110 refreshes.
        if (now >= lastRefreshTick && now - lastRefreshTick < refreshTicks) {
            return;
        }
        lastRefreshTick = now;

        Vec3 eye = player.getEyePosition(1.0F);
        // Squared distances avoid a square root, and the cast to double before multiplying avoids
        // int overflow for large ranges.
        double renderRangeSq = (double) Config.renderRange * Config.renderRange;

        for (int i = 0; i < size; i++) {
            ScanPoint point = store.get(i);
            Vec3 position = point.position();
            if (position.distanceToSqr(eye) > renderRangeSq) {
                continue;
            }
            level.addParticle(
                    new LidarPointOptions(
                            point.colorRgb(),
                            LidarClient.sizeAt(position),
                            refreshTicks),
                    position.x, position.y, position.z,
                    0.0, 0.0, 0.0);
        }
    }
}
