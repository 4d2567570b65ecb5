package com.lorrorex.lidar.scan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Precise per-entity bounding shape for the LIDAR: a set of local-space boxes built from the rendered
 * model's own cuboid parts. The laser intersects these tight boxes instead of the loose entity AABB.
 * When no model geometry is available, callers fall back to the capsule shape.
 */
public final class EntityModelShape {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Below this, a segment component counts as parallel to that slab.
     */
    private static final double EPS = 1e-9;

    /** An axis-aligned box in entity-local space, in blocks. */
    private record UnitBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    // Boxes are cached per model instance (identity, not equality).
    private static final Map<Object, List<UnitBox>> CACHE = new IdentityHashMap<>();
    // Entity types whose last build attempt failed, with the time of failure; they are retried once
    // RETRY_INTERVAL_MS has passed instead of being rebuilt on every query.
    private static final Map<EntityType<?>, Long> FAILED_AT_MS = new HashMap<>();
    /**
     * Wall-clock based, so a backwards clock change keeps a type parked until the clock passes
     * failedAt again.
     */
    private static final long RETRY_INTERVAL_MS = 5_000;

    private EntityModelShape() {}

    /** True when a detailed model shape is available for this entity (otherwise use the capsule). */
    public static boolean hasBoxes(Entity entity) {
        return !boxesFor(entity).isEmpty();
    }

    /** Drops cached model-derived shapes (call on resource reload). */
    public static void clearCache() {
        CACHE.clear();
        FAILED_AT_MS.clear();
        // Clearing this lets each type log its fallback again after a reload.
        LOGGED_FALLBACKS.clear();
    }

    /**
     * Horizontal radius of one box measured from the spine (local x = 0, z = 0) rather than from the
     * box's own centre: the distance to its farthest horizontal corner.
     */
    static double horizontalRadius(double minX, double minZ, double maxX, double maxZ) {
        // The farthest |x| and the farthest |z| always belong to the same corner, because the axes
        // are independent. E.g. x in [-0.3, 0.1] and z in [0.2, 0.4] give 0.3 and 0.4, so the
        // radius is 0.5.
        double ax = Math.max(Math.abs(minX), Math.abs(maxX));
        double az = Math.max(Math.abs(minZ), Math.abs(maxZ));
        return Math.sqrt(ax * ax + az * az);
    }

    /**
     * World-space bounds {minX, minY, minZ, maxX, maxY, maxZ} enclosing the model boxes at any yaw, scaled
     * by the living entity's scale, or null when the model has no boxes.
     */
    public static double[] worldBound(Entity entity) {
        List<UnitBox> boxes = boxesFor(entity);
        if (boxes.isEmpty()) return null;
        // Non-living entities are not scaled.
        double scale = entity instanceof LivingEntity living ? living.getScale() : 1.0;
        // A radius instead of separate x and z extents keeps the square bound valid at any yaw.
        double horizontal = 0, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (UnitBox b : boxes) {
            horizontal = Math.max(horizontal, horizontalRadius(b.minX(), b.minZ(), b.maxX(), b.maxZ()));
            minY = Math.min(minY, b.minY());
            maxY = Math.max(maxY, b.maxY());
        }
        horizontal *= scale;
        // Scaling is about the entity position, so y offsets shrink or grow towards the feet.
        minY *= scale;
        maxY *= scale;
        Vec3 pos = entity.position();
        return new double[] {pos.x - horizontal, pos.y + minY, pos.z - horizontal, pos.x + horizontal, pos.y + maxY, pos.z + horizontal};
    }

    /** Model height in blocks: the top of its highest box (never below 0). */
    static double heightOf(List<UnitBox> boxes) {
        double peak = 0;
        for (UnitBox b : boxes) {
            peak = Math.max(peak, b.maxY());
        }
        return peak;
    }

    /**
     * Nearest intersection of the segment {@code from -> to} (world space) with the entity's model boxes,
     * or null when the model has no boxes or the segment misses them.
     */
    public static EntityShape.Hit hit(Entity entity, Vec3 from, Vec3 to) {
        List<UnitBox> boxes = boxesFor(entity);
        if (boxes.isEmpty()) return null;
        double scale = entity instanceof LivingEntity living ? living.getScale() : 1.0;
        Vec3 pos = entity.position();
        // The segment is rotated into local space instead of rotating the boxes, so the boxes stay
        // axis-aligned for the slab test.
        // A living model is drawn turned by its body's yaw, which may differ from where it looks.
        float yRot = (float) Math.toRadians(entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot());
        double cos = Math.cos(-yRot), sin = Math.sin(-yRot); // yaw rotation taking world to entity-local

        Vec3 fromL = toLocal(from.subtract(pos), cos, sin);
        Vec3 toL = toLocal(to.subtract(pos), cos, sin);
        double bestT = Double.MAX_VALUE;
        Vec3 bestNormalLocal = null;
        Vec3 bestPoint = null;
        for (UnitBox box : boxes) {
            // Scale is applied per query, so one cached unscaled list serves entities of any
            // scale.
            double[] r = slab(fromL, toL, box.minX() * scale, box.minY() * scale, box.minZ() * scale,
                    box.maxX() * scale, box.maxY() * scale, box.maxZ() * scale);
            // The comparison is strict, so on equal t the earlier box keeps the hit.
            if (r == null || r[0] >= bestT) continue;
            bestT = r[0];
            // r[0] is a fraction of the segment (0 to 1), so the hit point is interpolated between
            // the local endpoints.
            Vec3 localHit = fromL.add(toL.subtract(fromL).scale(r[0]));
            bestNormalLocal = new Vec3(r[1], r[2], r[3]);
            bestPoint = fromLocal(localHit, cos, sin).add(pos);
        }
        if (bestPoint == null) return null;
        // The normal is only rotated, not translated, because it is a direction.
        return new EntityShape.Hit(bestPoint, fromLocal(bestNormalLocal, cos, sin));
    }

    private static Vec3 toLocal(Vec3 v, double cos, double sin) {
        // This and fromLocal are inverse rotations about y: fromLocal(toLocal(v), cos, sin)
        // returns v.
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    private static Vec3 fromLocal(Vec3 v, double cos, double sin) {
        return new Vec3(v.x * cos + v.z * sin, v.y, -v.x * sin + v.z * cos);
    }

    /** Segment-versus-AABB slab test returning {t, nx, ny, nz} at the entry plane, or null on a miss. */
    private static double[] slab(Vec3 from, Vec3 to, double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double tMin = 0, tMax = 1; // segment parameter range
        int axis = -1;
        double sign = 0;
        double[] from3 = {from.x, from.y, from.z};
        double[] delta = {dx, dy, dz};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < EPS) {
                if (from3[i] < lo[i] || from3[i] > hi[i]) return null; // parallel and outside the slab
                continue;
            }
            double t1 = (lo[i] - from3[i]) / delta[i];
            double t2 = (hi[i] - from3[i]) / delta[i];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            // The strict comparison means only an entry after the start counts. A segment starting
            // inside the box, or on its surface, gets no entry axis. The sign makes the normal
            // face against the travel direction.
            if (near > tMin) { tMin = near; axis = i; sign = delta[i] > 0 ? -1 : 1; }
            if (far < tMax) tMax = far;
            if (tMin > tMax) return null;
        }
        if (axis < 0) return null; // no entry plane crossed within the segment (e.g. started inside)
        return new double[] {tMin, axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0};
    }

    private static List<UnitBox> boxesFor(Entity entity) {
        EntityRenderer<?, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // Only living-entity renderers supply a model; every other entity has no boxes and uses
        // the capsule.
        Object model = renderer instanceof LivingEntityRenderer<?, ?, ?> living ? modelOf(living, entity) : null;
        if (model == null) return List.of();
        // Keyed on model identity: entities sharing a model instance share boxes, and a different
        // instance gets its own entry.
        List<UnitBox> cached = CACHE.get(model);
        if (cached != null) return cached;
        EntityType<?> type = entity.getType();
        long now = System.currentTimeMillis();
        Long failedAt = FAILED_AT_MS.get(type);
        // The type is still inside its cooldown, so the build is skipped and the caller falls back
        // to the capsule.
        if (failedAt != null && now - failedAt < RETRY_INTERVAL_MS) return List.of();
        List<UnitBox> built = build(model, type);
        if (built.isEmpty()) {
            // An empty result is not cached; the type is parked and rebuilt after the cooldown.
            FAILED_AT_MS.put(type, now);
            return built;
        }
        // A successful build lifts any cooldown for the type.
        FAILED_AT_MS.remove(type);
        CACHE.put(model, built);
        return built;
    }

    /** The renderer's current model, or null (logged once per entity type) when it can't be obtained. */
    private static Object modelOf(LivingEntityRenderer<?, ?, ?> renderer, Entity entity) {
        try {
            return renderer.getModel(); // raw generic: erases to Model
        } catch (Throwable t) {
            logFallbackOnce(entity.getType(), t.toString());
            return null;
        }
    }

    private static List<UnitBox> build(Object model, EntityType<?> type) {
        List<double[]> cuboidBoxes = new ArrayList<>(); // one model-space box per cuboid, in blocks
        ModelPart root;
        try {
            root = ((Model<?>) model).root();
        } catch (Throwable t) {
            logFallbackOnce(type, t.toString());
            return List.of();
        }
        // visit() walks the part hierarchy and hands each cuboid its accumulated pose; each cuboid's
        // corners are transformed by that pose and enclosed in a box.
        root.visit(new PoseStack(), (pose, path, childIndex, cube) -> {
            double[] box = null;
            for (int i = 0; i < 8; i++) {
                // Corner packing: a set bit picks the max face on that axis.
                float x = (i & 1) == 0 ? cube.minX : cube.maxX;
                float y = (i & 2) == 0 ? cube.minY : cube.maxY;
                float z = (i & 4) == 0 ? cube.minZ : cube.maxZ;
                // Cube coordinates are in sixteenths of a block. They are scaled to blocks before
                // the pose is applied.
                Vector3f corner = new Vector3f(x / 16.0f, y / 16.0f, z / 16.0f);
                pose.pose().transformPosition(corner);
                // Enclosing all 8 transformed corners gives an axis-aligned box around a rotated
                // cuboid, so the box covers more than the cuboid rather than less.
                box = extend(box, corner);
            }
            if (box != null) cuboidBoxes.add(box);
        });
        return normalise(cuboidBoxes);
    }

    /**
     * This set is shared with clearCache(), so each type logs once per reload.
     */
    private static final Set<EntityType<?>> LOGGED_FALLBACKS = new HashSet<>();

    private static void logFallbackOnce(EntityType<?> type, String reason) {
        if (LOGGED_FALLBACKS.add(type)) {
            LOG.info("lidar: no model geometry for {} ({}), falling back to the capsule shape", type, reason);
        }
    }

    /** min x/y/z then max x/y/z, growing across a cuboid's corners (reused accumulator). */
    private static double[] extend(double[] b, Vector3f p) {
        // The first corner allocates the array; later corners grow the same array in place.
        if (b == null) return new double[] {p.x, p.y, p.z, p.x, p.y, p.z};
        b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y); b[2] = Math.min(b[2], p.z);
        b[3] = Math.max(b[3], p.x); b[4] = Math.max(b[4], p.y); b[5] = Math.max(b[5], p.z);
        return b;
    }

    /**
     * Model-space boxes -> entity-local boxes: centred horizontally on the centre of the combined bounds,
     * z mirrored, and y flipped so it is measured from the combined bounds' largest model y.
     */
    static List<UnitBox> normalise(List<double[]> cuboidBoxes) {
        if (cuboidBoxes.isEmpty()) return List.of();
        double[] all = null;
        for (double[] c : cuboidBoxes) {
            // The clone keeps the first cuboid's own box unchanged while the combined bounds grow.
            if (all == null) { all = c.clone(); continue; }
            all[0] = Math.min(all[0], c[0]); all[1] = Math.min(all[1], c[1]); all[2] = Math.min(all[2], c[2]);
            all[3] = Math.max(all[3], c[3]); all[4] = Math.max(all[4], c[4]); all[5] = Math.max(all[5], c[5]);
        }
        double centerX = (all[0] + all[3]) * 0.5;
        double centerZ = (all[2] + all[5]) * 0.5;
        List<UnitBox> boxes = new ArrayList<>(cuboidBoxes.size());
        for (double[] b : cuboidBoxes) {
            double minX = b[0] - centerX, maxX = b[3] - centerX;
            // Mirroring swaps which model bound becomes min, so minZ <= maxZ still holds.
            double minZ = centerZ - b[5], maxZ = centerZ - b[2]; // model z mirrored into local z
            // Local y 0 is the combined maximum model y. With all[4] = 1.5, a cuboid spanning y
            // 1.0 to 1.5 maps to local 0 to 0.5.
            double minY = all[4] - b[4], maxY = all[4] - b[1];   // model y flipped into local y
            boxes.add(new UnitBox(minX, minY, minZ, maxX, maxY, maxZ));
        }
        // The list is immutable because it is cached and handed to every caller.
        return List.copyOf(boxes);
    }
}
