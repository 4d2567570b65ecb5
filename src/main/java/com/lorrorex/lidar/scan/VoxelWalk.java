package com.lorrorex.lidar.scan;

/**
 * Deterministic, allocation-free traversal of the voxel cells a ray segment passes through,
 * after Amanatides and Woo.
 */
public final class VoxelWalk {

    /** Visitor over the cells of a segment, traversed in order from start to end. */
    public interface Visitor {
        /** @return {@code true} to continue the walk, {@code false} to stop immediately */
        boolean visit(int cx, int cy, int cz);
    }

    /** Integer cell index of one coordinate component: {@code floor(coordinate / cellSize)}. */
    public static int cellOf(double coordinate, double cellSize) {
        // This uses floor, not truncation, so -0.5 lands in cell -1, not 0.
        return (int) Math.floor(coordinate / cellSize);
    }

    /**
     * Walk the cells along the segment from start to end. The start cell is visited first,
     * a zero-length segment visits exactly that cell, and the end cell is visited last
     * (if the walk did not stop earlier). Deterministic: no randomness, fixed tie-breaks -
     * at cell-boundary hits x advances before y before z.
     */
    public static void walk(double ax, double ay, double az, double bx, double by, double bz, double cellSize, Visitor visitor) {
        // The test is written as !(x > 0) so that NaN is rejected too.
        if (!(cellSize > 0.0)) {
            throw new IllegalArgumentException("lidar: cell size must be positive, got " + cellSize);
        }
        int cx = cellOf(ax, cellSize);
        int cy = cellOf(ay, cellSize);
        int cz = cellOf(az, cellSize);
        if (!visitor.visit(cx, cy, cz)) {
            return;
        }

        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);

        double tMaxX = firstBoundary(ax, dx, cx, cellSize);
        double tMaxY = firstBoundary(ay, dy, cy, cellSize);
        double tMaxZ = firstBoundary(az, dz, cz, cellSize);
        double tDeltaX = crossing(dx, cellSize);
        double tDeltaY = crossing(dy, cellSize);
        double tDeltaZ = crossing(dz, cellSize);

        long steps = 0;
        long limit = stepLimit(dx, dy, dz, cellSize);
        for (;;) {
            double tMax = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            // A t past 1 means the next boundary lies beyond the end point. A boundary at exactly
            // t = 1 is still crossed, so an end on a face enters the cell beyond it.
            if (tMax > 1.0) {
                return;
            }
            if (++steps > limit) {
                throw new IllegalStateException("lidar: voxel walk exceeded " + limit + " steps for a segment of "
                        + Math.sqrt(dx * dx + dy * dy + dz * dz) + " blocks at cell size " + cellSize);
            }
            // Exact equality holds because tMax is one of the three values. At a corner only one
            // axis steps per iteration, so diagonal passes also visit the side cells.
            if (tMaxX == tMax) {
                cx += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY == tMax) {
                cy += stepY;
                tMaxY += tDeltaY;
            } else {
                cz += stepZ;
                tMaxZ += tDeltaZ;
            }
            if (!visitor.visit(cx, cy, cz)) {
                return;
            }
        }
    }

    /** Parameter t of the first cell boundary an axis crosses; infinite for an axis-parallel segment. */
    private static double firstBoundary(double origin, double delta, int cell, double cellSize) {
        if (delta == 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: origin 2.3 in cell 2 at size 1 gives t = 0.175 for delta 4 and t = 0.075 for
        // delta -4. An origin on a face moving negative gets t = 0 and steps at once.
        double boundary = delta > 0.0 ? (cell + 1) * cellSize : cell * cellSize;
        return (boundary - origin) / delta;
    }

    /** t distance between consecutive boundary crossings along one axis. */
    private static double crossing(double delta, double cellSize) {
        return delta == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(cellSize / delta);
    }

    /** Upper bound on the steps one segment can legitimately need - catches fp-epsilon spins. */
    private static long stepLimit(double dx, double dy, double dz, double cellSize) {
        long cells = (long) Math.ceil(Math.abs(dx) / cellSize)
                + (long) Math.ceil(Math.abs(dy) / cellSize)
                + (long) Math.ceil(Math.abs(dz) / cellSize);
        // Example: a segment of (2.5, 0, 0) at size 1 allows 3 + 3 = 6 steps.
        return cells + 3L;
    }

    private VoxelWalk() {
    }
}
