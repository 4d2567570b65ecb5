package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.scan.Aabb;
import com.lorrorex.lidar.scan.VoxelWalk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.phys.Vec3;

/**
 * Removes entity points that rays pass through. For each ray, the unit blocks
 * holding entity points are walked at the fine cell spacing, the occupied cells
 * crossed are collected, and held points in those cells are dropped.
 */
public final class GhostCarve {

    /** Step of the coarse voxel walk, in blocks. */
    private static final double COARSE_CELL_BLOCKS = 1.0;

    /**
     * Static scratch shared by every call, so carving must not run on more than one thread at
     * once.
     */
    private static final LongOpenHashSet CARVED_CELLS = new LongOpenHashSet();
    private static final double[] SPAN = new double[2];
    /**
     * Diagnostics for the most recent carve call; reset at the start of each call.
     */
    private static int lastCollectedCells;
    private static int lastFineSteps;

    public static int lastCollectedCells() {
        return lastCollectedCells;
    }

    public static int lastFineSteps() {
        return lastFineSteps;
    }

    private GhostCarve() {}

    /**
     * Carves the entity store against a batch of ray segments.
     *
     * @param carveEnds       ray end points as interleaved (x, y, z) triples;
     *                        every ray starts at sensorOrigin.
     * @param carveEndCount   number of valid (x, y, z) triples in carveEnds.
     * @return the number of points removed.
     */
    public static int carve(EntityPointStore store, Vec3 sensorOrigin,
                            double[] carveEnds, int carveEndCount) {
        double spacing = Config.entityPointSpacing;
        lastCollectedCells = 0;
        lastFineSteps = 0;
        // The negated spacing test also rejects NaN, matching the store, which tracks no cells
        // without a positive spacing.
        if (carveEndCount <= 0 || store.size() == 0 || !(spacing > 0.0)) {
            return 0;
        }

        CARVED_CELLS.clear();
        for (int ray = 0; ray < carveEndCount; ray++) {
            // carveEnds must hold at least 3 * carveEndCount values.
            int base = ray * 3;
            collectAlongRay(store, sensorOrigin,
                    carveEnds[base], carveEnds[base + 1], carveEnds[base + 2], spacing);
        }
        lastCollectedCells = CARVED_CELLS.size();
        if (CARVED_CELLS.isEmpty()) {
            return 0;
        }
        return store.carve(CARVED_CELLS);
    }

    /**
     * Adds to CARVED_CELLS the occupied fine cells along one ray, walking only
     * the unit blocks that hold entity points.
     */
    private static void collectAlongRay(EntityPointStore store, Vec3 origin,
                                         double endX, double endY, double endZ,
                                         double spacing) {
        VoxelWalk.walk(origin.x, origin.y, origin.z, endX, endY, endZ,
                COARSE_CELL_BLOCKS, (blockX, blockY, blockZ) -> {
                    // Uses the block centre so that flooring lands inside the block, matching how
                    // points are keyed in blockCounts.
                    long blockKey = EntityPointStore.blockKeyOf(
                            blockX + 0.5, blockY + 0.5, blockZ + 0.5);
                    if (!store.blockOccupied(blockKey)) {
                        return true;
                    }
                    collectInsideBlock(store, origin, endX, endY, endZ,
                            blockX, blockY, blockZ, spacing);
                    return true;
                });
    }

    /**
     * Walks the part of the ray that lies inside the occupied block at
     * (blockX, blockY, blockZ) and records each occupied fine cell crossed.
     */
    private static void collectInsideBlock(EntityPointStore store, Vec3 origin,
                                            double endX, double endY, double endZ,
                                            int blockX, int blockY, int blockZ,
                                            double spacing) {
        // SPAN receives the entry and exit fractions along origin-to-end. Example: 0.4 to 0.6 on a
        // ray 10 blocks long is the 2-block stretch from 4 to 6.
        if (!Aabb.segmentSpan(origin.x, origin.y, origin.z, endX, endY, endZ,
                blockX, blockY, blockZ, blockX + 1.0, blockY + 1.0, blockZ + 1.0, SPAN)) {
            return;
        }
        double deltaX = endX - origin.x;
        double deltaY = endY - origin.y;
        double deltaZ = endZ - origin.z;
        double enter = SPAN[0];
        double exit = SPAN[1];
        double fromX = origin.x + deltaX * enter;
        double fromY = origin.y + deltaY * enter;
        double fromZ = origin.z + deltaZ * enter;
        double toX = origin.x + deltaX * exit;
        double toY = origin.y + deltaY * exit;
        double toZ = origin.z + deltaZ * exit;
        // The fine walk is limited to the part of the ray inside this block. Cost then grows with
        // the occupied blocks crossed, not with ray length.
        VoxelWalk.walk(fromX, fromY, fromZ, toX, toY, toZ, spacing,
                (cellX, cellY, cellZ) -> {
                    lastFineSteps++;
                    // The cell centre is scaled back to world units, so keyOf floors to the same
                    // cell index and mask as the stored points.
                    long cellKey = EntityPointStore.keyOf(
                            (cellX + 0.5) * spacing, (cellY + 0.5) * spacing,
                            (cellZ + 0.5) * spacing, spacing);
                    if (store.occupied(cellKey)) {
                        CARVED_CELLS.add(cellKey);
                    }
                    return true;
                });
    }
}
