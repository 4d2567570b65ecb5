package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.scan.ScanEngine;
import com.lorrorex.lidar.scan.ScanPoint;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cave-map-style mapping: a fill that floods the open interior (only through
 * air) and records each solid block it meets by its boundary faces, so the
 * cloud reads as a shell of the enclosed space. Interior air stays empty.
 *
 * <p>Progress is paced by {@link Config#mapScanBlocksPerTick}, so a big cave
 * fills over many ticks.
 *
 * <p>The fill only visits blocks within {@link Config#mapScanRadius} of the
 * start point, so it is finite. It also stops once the store holds
 * {@link Config#maxStoredPoints} points.
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class MapScanner {

  /**
   * Cached because values() returns a fresh array on every call, and this is iterated per dequeued
   * cell.
   */
  private static final Direction[] DIRECTIONS = Direction.values();

  /** Pending cells, packed {@link BlockPos#asLong()}. Non-null while a scan runs. */
  private static LongArrayFIFOQueue queue;

  /** Every cell that entered the queue - the flood's visited set. */
  private static LongOpenHashSet visited;

  /**
   * Scan state is static, so only one map scan runs at a time.
   */
  private static BlockPos origin;
  private static ResourceKey<Level> dimension;
  private static int emitted;

  private MapScanner() {
  }

  public static boolean running() {
    return queue != null;
  }

  public static void toggle(ClientLevel level, LocalPlayer player) {
    if (running()) {
      stop();
      return;
    }
    // The start cell is enqueued without an air check.
    origin = player.blockPosition();
    dimension = level.dimension();
    visited = new LongOpenHashSet();
    queue = new LongArrayFIFOQueue();
    emitted = 0;

    // Seed the fill from the player's own cell.
    long start = origin.asLong();
    visited.add(start);
    queue.enqueue(start);
  }

  public static void stop() {
    queue = null;
    visited = null;
    origin = null;
    dimension = null;
  }

  @SubscribeEvent
  static void onClientTick(TickEvent.ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    ClientLevel level = mc.level;
    if (player == null || level == null) {
      return;
    }

    while (KeyBindings.MAP_SCAN.consumeClick()) {
      toggle(level, player);
      mc.gui.hud.setOverlayMessage(
        Component.translatable(running() ? "hud.lidar.map_started" : "hud.lidar.map_stopped",
          Config.mapScanRadius), false);
    }
    if (!running()) {
      return;
    }
    // A dimension change ends the scan, because the queued positions belong to the previous level.
    if (!dimension.equals(level.dimension())) {
      stop();
      return;
    }

    step(mc, level, player);
  }

  private static void step(Minecraft mc, ClientLevel level, LocalPlayer player) {
    PointCloudStore store = LidarClient.STORE;
    // Checked once at the start of each tick. Points gathered during this tick are only counted
    // against the limit on the next one.
    if (store.size() >= Config.maxStoredPoints) {
      finish(mc, "hud.lidar.map_full");
      return;
    }

    int radius = Config.mapScanRadius;
    int radiusSq = radius * radius;
    int samples = Config.mapScanFaceSamples;
    double maxRange = Config.maxRange;
    Vec3 eye = player.getEyePosition(1.0f);

    List<ScanPoint> points = new ArrayList<>();
    BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
    BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();

    int budget = Config.mapScanBlocksPerTick;
    // The budget counts dequeued cells, not points. Each cell can add up to 6 × samples² points,
    // so samples = 4 gives up to 96.
    for (int processed = 0; processed < budget && !queue.isEmpty(); processed++) {
      cur.set(BlockPos.of(queue.dequeueLong()));

      for (Direction dir : DIRECTIONS) {
        next.setWithOffset(cur, dir);
        // Cells outside the sphere around origin are neither flooded nor sampled, which keeps the
        // fill finite. Solid blocks past the edge get no faces.
        if (origin.distSqr(next) > radiusSq) {
          continue;
        }
        if (level.getBlockState(next).isAir()) {
          // Flood through air only.
          long packed = next.asLong();
          // add() returns false for a known cell, so each cell enters the queue at most once.
          if (visited.add(packed)) {
            queue.enqueue(packed);
          }
        } else {
          // Each air cell is dequeued once, so each face it shares with a
          // solid neighbour gets sampled once.
          addFacePoints(points, cur, dir, samples, eye, maxRange, level.dimension());
        }
      }
    }

    int added = store.addAll(points, level.getGameTime(), eye);
    // addAll's return is used as the number of records appended at the end, so the last `added`
    // sequence numbers are exactly this tick's points.
    for (long seq = store.endSeq() - added; seq < store.endSeq(); seq++) {
      LidarClient.spawnStoredPoint(level, store, seq);
    }
    emitted += added;

    // An empty queue means every reachable air cell within the radius has been processed.
    if (queue.isEmpty()) {
      finish(mc, "hud.lidar.map_done");
    } else {
      mc.gui.hud.setOverlayMessage(
        Component.translatable("hud.lidar.map_progress", emitted, visited.size()), false);
    }
  }

  /**
   * Adds a {@code samples x samples} grid of points over the face of the air
   * cell {@code air} towards {@code face}, coloured by distance from {@code eye}.
   */
  private static void addFacePoints(List<ScanPoint> out, BlockPos air, Direction face, int samples,
                                    Vec3 eye, double maxRange, ResourceKey<Level> dim) {
    // Centre of the face shared with the solid neighbour. For example, air at (0,64,0) facing east
    // gives (1.0,64.5,0.5).
    double fx = air.getX() + 0.5 + face.getStepX() * 0.5;
    double fy = air.getY() + 0.5 + face.getStepY() * 0.5;
    double fz = air.getZ() + 0.5 + face.getStepZ() * 0.5;
    for (int u = 0; u < samples; u++) {
      for (int v = 0; v < samples; v++) {
        // Cell-centred offsets within [-0.5, 0.5]. samples = 2 gives -0.25 and +0.25, and samples
        // = 1 puts one point at the face centre.
        double offsetU = (u + 0.5) / samples - 0.5;
        double offsetV = (v + 0.5) / samples - 0.5;
        double x = fx, y = fy, z = fz;
        switch (face.getAxis()) {
          case X -> {
            y += offsetU;
            z += offsetV;
          }
          case Y -> {
            x += offsetU;
            z += offsetV;
          }
          case Z -> {
            x += offsetU;
            y += offsetV;
          }
        }
        Vec3 hit = new Vec3(x, y, z);
        out.add(new ScanPoint(hit, ScanEngine.distanceColor(hit.distanceTo(eye), maxRange), dim));
      }
    }
  }

  private static void finish(Minecraft mc, String message) {
    int points = emitted;
    // Read before stop() clears the state. The null guard yields 0 cells if no scan is active.
    int cells = visited != null ? visited.size() : 0;
    stop();
    mc.gui.hud.setOverlayMessage(Component.translatable(message, points, cells), false);
  }
}
