package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps stored points visible as particles while the cloud view is off.
 *
 * <p>Each tick a slice of the store is visited; points in the current
 * dimension and within render range whose last particle has outlived
 * {@link Config#pointLifetimeTicks} are spawned again.
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class PointCloudRefresher {

  /** Minimum number of store entries visited per tick. */
  private static final int MIN_VISITS_PER_TICK = 2000;

  /** Where the last visit left off; outside the store's range it restarts at the oldest entry. */
  private static long cursorSeq;

  private PointCloudRefresher() {
  }

  @SubscribeEvent
  static void onClientTick(TickEvent.ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    ClientLevel level = mc.level;
    if (player == null || level == null || PointCloudRenderer.active()) {
      // The view renders the whole store itself.
      return;
    }
    PointCloudStore store = LidarClient.STORE;
    int size = store.size();
    if (size == 0) {
      // Reset so the cursor starts cleanly once points are added again.
      cursorSeq = 0;
      return;
    }
    int lifetime = Math.max(1, Config.pointLifetimeTicks);
    // Enough visits per tick to retrace every point once per lifetime.
    int budget = Math.min(size, Math.max((size + lifetime - 1) / lifetime, MIN_VISITS_PER_TICK));

    long now = level.getGameTime();
    Vec3 eye = player.getEyePosition(1.0f);
    // Cast before multiplying so a large renderRange can't overflow int.
    double renderRangeSq = (double) Config.renderRange * Config.renderRange;
    ResourceKey<Level> dimension = level.dimension();
    long oldest = store.oldestSeq();
    long end = store.endSeq();

    for (int i = 0; i < budget; i++) {
      // Wraps to the oldest entry when the cursor's entry has been evicted or it has run past the
      // newest.
      if (cursorSeq < oldest || cursorSeq >= end) {
        cursorSeq = oldest;
      }
      long seq = cursorSeq++;
      // Skips removed entries, points whose last particle is still alive, and other dimensions.
      if (!store.alive(seq) || now - store.drawTick(seq) < lifetime
          || !store.dimension(seq).equals(dimension)) {
        continue;
      }
      double dx = store.x(seq) - eye.x;
      double dy = store.y(seq) - eye.y;
      double dz = store.z(seq) - eye.z;
      if (dx * dx + dy * dy + dz * dz > renderRangeSq) {
        continue;
      }
      LidarClient.spawnStoredPoint(level, store, seq);
      // Recorded after spawning, so this point isn't spawned again until another lifetime has
      // passed.
      store.markDrawn(seq, now);
    }
  }
}
