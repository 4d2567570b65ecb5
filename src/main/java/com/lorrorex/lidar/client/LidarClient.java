package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.particle.LidarPointOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Client-side sink for spawning transient scan point particles. */
public final class LidarClient {

  /** Distance up to which a point keeps its base {@link Config#pointSize}. */
  private static final double REFERENCE_DISTANCE = 8.0;

  /** Upper bound on the distance-based size factor. */
  private static final double MAX_SIZE_FACTOR = 12.0;

  /** Retained point cloud. */
  public static final PointCloudStore STORE = new PointCloudStore();

  /** Retained entity points. */
  public static final EntityPointStore ENTITY_STORE = new EntityPointStore();

  /**
   * Holds only static state and helpers; not instantiated.
   */
  private LidarClient() {
  }

  /** Spawns a point particle of {@code color} at the given position, sized by the distance heuristic. */
  public static void spawnPointParticle(ClientLevel level, double x, double y, double z, int color) {
    // While the cloud renderer is active, particles use its feedback lifetime instead.
    int lifetime = PointCloudRenderer.active()
      ? PointCloudRenderer.feedbackLifetimeTicks()
      : Config.pointLifetimeTicks;
    level.addParticle(new LidarPointOptions(color, sizeAt(new Vec3(x, y, z)), lifetime),
      x, y, z, 0.0, 0.0, 0.0);
  }

  /** Spawns a fallback particle for the store record at {@code seq}. */
  public static void spawnStoredPoint(ClientLevel level, PointCloudStore store, long seq) {
    // Position and colour come from the stored record. Size is recomputed from the current camera
    // distance, not stored.
    spawnPointParticle(level, store.x(seq), store.y(seq), store.z(seq), store.color(seq));
  }

  /**
   * Point size in world units for a point at {@code point}.
   *
   * <p>Returns the base {@link Config#pointSize} unless {@link Config#scalePointsWithDistance}
   * is on; then the size grows linearly with camera distance past
   * {@link #REFERENCE_DISTANCE}, capped at {@link #MAX_SIZE_FACTOR}×.
   */
  public static float sizeAt(Vec3 point) {
    if (!Config.scalePointsWithDistance) {
      return Config.pointSize;
    }
    Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
    // The factor stays at 1 up to 8 blocks, then grows linearly and is capped at 12. For example,
    // a point 24 blocks away is drawn at 3× pointSize, and anything past 96 blocks at 12×.
    double factor = Math.min(Math.max(point.distanceTo(eye) / REFERENCE_DISTANCE, 1.0), MAX_SIZE_FACTOR);
    return (float) (Config.pointSize * factor);
  }
}
