package com.lorrorex.lidar.scan;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Vector3fc;
import org.slf4j.Logger;

// Block shapes as triangles taken from the baked block model, tested with
// Moller-Trumbore. The model is read through the model manager's block state
// model set (collectParts + getQuads), so no level is needed. When the model
// can't be read or has no quads, the result is empty and the caller falls
// back to the outline shape.
public final class BlockModelShape {
    // A triangle in block-local coordinates with its unit normal.
    private record Triangle(
            double ax, double ay, double az,
            double bx, double by, double bz,
            double cx, double cy, double cz,
            double nx, double ny, double nz) {
    }

    /**
     * The ray is the full segment vector, not a unit direction, so t in [0, 1] lies within the
     * segment.
     */
    static double intersectTriangle(
            double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz,
            double fromX, double fromY, double fromZ, double rayX, double rayY, double rayZ) {
        // Moller-Trumbore; returns the segment parameter t in [0, 1] of the hit, or -1 on a miss.
        double e1x = bx - ax;
        double e1y = by - ay;
        double e1z = bz - az;
        double e2x = cx - ax;
        double e2y = cy - ay;
        double e2z = cz - az;
        // p = ray x edge2
        double px = rayY * e2z - rayZ * e2y;
        double py = rayZ * e2x - rayX * e2z;
        double pz = rayX * e2y - rayY * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        // The absolute value makes triangles two-sided. A face struck from behind still hits.
        if (Math.abs(det) < EPS) {
            return -1.0; // ray parallel to the triangle plane
        }
        double invDet = 1.0 / det;
        double tx = fromX - ax;
        double ty = fromY - ay;
        double tz = fromZ - az;
        double u = (tx * px + ty * py + tz * pz) * invDet;
        if (u < 0.0 || u > 1.0) {
            return -1.0;
        }
        // q = tvec x edge1
        double qx = ty * e1z - tz * e1y;
        double qy = tz * e1x - tx * e1z;
        double qz = tx * e1y - ty * e1x;
        double v = (rayX * qx + rayY * qy + rayZ * qz) * invDet;
        if (v < 0.0 || u + v > 1.0) {
            return -1.0;
        }
        double t = (e2x * qx + e2y * qy + e2z * qz) * invDet;
        return t >= 0.0 && t <= 1.0 ? t : -1.0; // t is normalized to the travel length
    }

    private BlockModelShape() {
    }

    // Drops the cached triangles and measures the vertex scale again on next use.

    public static void clearCache() {
        // Cached triangles come from the model set current when they were built. They are not
        // rebuilt until this runs.
        CACHE.clear();
        LOGGED_FALLBACKS.clear();
        // Resetting the flag makes the next lookup measure the scale again.
        vertexScaleMeasured = false;
    }

    // The struck point and the unit normal of the triangle that was hit.
    public record Hit(Vec3 point, Vec3 normal) {
    }

    // True when the state's model yields at least one triangle.

    public static boolean hasGeometry(BlockState state) {
        return !trianglesFor(state).isEmpty();
    }

    // The nearest triangle crossed by the segment from..to, in world
    // coordinates; null on a miss.

    public static Hit hit(BlockState state, BlockPos pos, Vec3 from, Vec3 to) {
        List<Triangle> tris = trianglesFor(state);
        if (tris.isEmpty()) {
            return null;
        }
        // Triangles are stored relative to the block's minimum corner, so only the origin is
        // shifted. The direction stays unnormalized.
        double ox = from.x - pos.getX();
        double oy = from.y - pos.getY();
        double oz = from.z - pos.getZ();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double best = Double.MAX_VALUE;
        Triangle hitTri = null;
        for (Triangle t : tris) {
            double hit = intersect(t, ox, oy, oz, dx, dy, dz);
            // A negative value is a miss. The strict comparison keeps the first of equally near
            // triangles.
            if (hit < 0.0 || hit >= best) {
                continue;
            }
            best = hit;
            hitTri = t;
        }
        if (hitTri == null) {
            return null;
        }
        // The point comes from the world-space start, so it is in world coordinates. The normal
        // needs no change, because only a translation separates the two spaces.
        Vec3 point = from.add(dx * best, dy * best, dz * best);
        return new Hit(point, new Vec3(hitTri.nx(), hitTri.ny(), hitTri.nz()));
    }

    private static double intersect(Triangle t, double ox, double oy, double oz, double dx, double dy, double dz) {
        return intersectTriangle(t.ax(), t.ay(), t.az(), t.bx(), t.by(), t.bz(), t.cx(), t.cy(), t.cz(), ox, oy, oz, dx, dy, dz);
    }

    private static List<Triangle> trianglesFor(BlockState state) {
        // CACHE is a plain HashMap, so calls from more than one thread would need outside
        // synchronization.
        List<Triangle> cached = CACHE.get(state);
        if (cached != null) {
            return cached;
        }
        // Empty results are cached too, so a state without geometry is not rebuilt on every call.
        List<Triangle> built = build(state, measureVertexScale());
        CACHE.put(state, built);
        // Set.add returns false once a state is present, so each state is logged at most once per
        // cache clear.
        if (built.isEmpty() && LOGGED_FALLBACKS.add(state)) {
            LOG.info("lidar: no model geometry for {}, falling back to the outline shape", state.getBlock());
        }
        return built;
    }

    // Baked-model units, measured once on a full stone cube: vertices beyond
    // 1.5 mean 16 units per block.

    private static double measureVertexScale() {
        if (vertexScaleMeasured) {
            return vertexScale;
        }
        // The flag is set before reading, so a failed read leaves the scale at 1.0 and is not
        // retried until clearCache.
        vertexScaleMeasured = true;
        vertexScale = 1.0;
        double extent = 0.0;
        for (Vector3fc[] quad : quadsOf(Blocks.STONE.defaultBlockState())) {
            for (Vector3fc vertex : quad) {
                extent = Math.max(extent, Math.max(Math.abs(vertex.x()), Math.max(Math.abs(vertex.y()), Math.abs(vertex.z()))));
            }
        }
        // A stone corner at 16 gives extent 16, so the scale is 1/16. A corner at 1.0 keeps the
        // scale at 1.0. The 1.5 threshold separates the two.
        if (extent > 1.5) {
            vertexScale = 1.0 / 16.0;
        }
        LOG.info("lidar: block model vertex units measured on a full cube (span={}), scale={}", extent, vertexScale);
        return vertexScale;
    }

    // Two triangles per quad, scaled to block-local units.

    private static List<Triangle> build(BlockState state, double scale) {
        List<Triangle> out = new ArrayList<>();
        for (Vector3fc[] q : quadsOf(state)) {
            // The quad is split along the q0 to q2 diagonal, which assumes vertices come in
            // winding order. That order also sets the normal's direction.
            addTriangle(out, q[0], q[1], q[2], scale);
            addTriangle(out, q[0], q[2], q[3], scale);
        }
        // An unmodifiable copy, so callers cannot alter the cached list.
        return List.copyOf(out);
    }

    private static void addTriangle(List<Triangle> out, Vector3fc a, Vector3fc b, Vector3fc c, double scale) {
        double ax = a.x() * scale;
        double ay = a.y() * scale;
        double az = a.z() * scale;
        double bx = b.x() * scale;
        double by = b.y() * scale;
        double bz = b.z() * scale;
        double cx = c.x() * scale;
        double cy = c.y() * scale;
        double cz = c.z() * scale;
        double e1x = bx - ax;
        double e1y = by - ay;
        double e1z = bz - az;
        double e2x = cx - ax;
        double e2y = cy - ay;
        double e2z = cz - az;
        // The normal is e1 x e2, so it follows the a, b, c winding.
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-area triangles are dropped. A quad with a repeated vertex keeps only its
        // non-degenerate half.
        if (len < EPS) {
            return; // degenerate triangle, no usable normal
        }
        out.add(new Triangle(ax, ay, az, bx, by, bz, cx, cy, cz, nx / len, ny / len, nz / len));
    }

    // Vertex positions of every quad of the state's model, unculled and per
    // face; empty when the model can't be read.

    private static List<Vector3fc[]> quadsOf(BlockState state) {
        List<Vector3fc[]> quads = new ArrayList<>();
        BlockStateModel model;
        try {
            // Any failure here yields an empty list, which sends the caller to the outline shape.
            model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        } catch (Throwable t) {
            return quads;
        }
        if (model == null) {
            return quads;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        try {
            // A fixed seed picks the same variant on every build, so the cached triangles stay
            // consistent for a state.
            model.collectParts(RandomSource.create(VARIANT_SEED), parts, ModelData.EMPTY);
        } catch (Throwable t) {
            return quads;
        }
        for (BlockStateModelPart part : parts) {
            // Null gives the quads that are never culled. Each direction then adds that face's
            // cullable quads, regardless of neighbours.
            collectQuads(quads, part, null);
            for (Direction dir : Direction.values()) {
                collectQuads(quads, part, dir);
            }
        }
        return quads;
    }

    // A part that throws or returns null contributes no quads.

    private static void collectQuads(List<Vector3fc[]> out, BlockStateModelPart part, Direction dir) {
        List<BakedQuad> face;
        try {
            face = part.getQuads(dir);
        } catch (Throwable t) {
            return;
        }
        if (face == null) {
            return;
        }
        for (BakedQuad q : face) {
            out.add(new Vector3fc[] { q.position0(), q.position1(), q.position2(), q.position3() });
        }
    }

    private static final Logger LOG = LogUtils.getLogger();

    // Below this a determinant or normal length counts as degenerate.
    private static final double EPS = 1e-9;

    // Fixed seed for choosing model variants.
    private static final long VARIANT_SEED = 42L;

    // Triangles per block state.
    private static final Map<BlockState, List<Triangle>> CACHE = new HashMap<>();

    // States whose missing geometry has already been logged.
    private static final Set<BlockState> LOGGED_FALLBACKS = new HashSet<>();

    // Scale from baked-model units to block-local units.
    private static double vertexScale;

    // Whether the vertex scale has been measured since the last cache clear.
    private static boolean vertexScaleMeasured;
}
