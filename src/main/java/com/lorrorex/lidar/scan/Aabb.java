/*
 * Two slab-method segment-versus-box tests. segmentSpan walks the axes through small arrays and
 * reports the entry and exit parameters. segmentHitsBox unrolls the same per-axis steps into
 * locals without allocating and answers only hit or miss. Both start from the interval [0, 1],
 * narrow it axis by axis, and widen the box by EDGE_TOLERANCE_BLOCKS. Parameters are fractions of
 * the segment: t=0 is the from point and t=1 is the to point.
 */
package com.lorrorex.lidar.scan;

// Segment/AABB tests (slab method).
public final class Aabb {
    // Boxes are widened by this much on every side so hits landing just on an
    // edge are not lost to floating-point drift.
    static final double EDGE_TOLERANCE_BLOCKS = 1e-6;

    private Aabb() {
    }

    // Writes into enterExit the parameters [enter, exit] of the part of the
    // segment that lies inside the box; false when the segment misses it.
    public static boolean segmentSpan(
            double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double[] enterExit) {
        // Starting at [0, 1] limits the test to the segment between its endpoints, not the
        // infinite line.
        double t0 = 0.0;
        double t1 = 1.0;
        double[] origin = {fromX, fromY, fromZ};
        double[] target = {toX, toY, toZ};
        // The box is widened on copies, so the caller's bounds stay as passed.
        double[] min = {minX - EDGE_TOLERANCE_BLOCKS, minY - EDGE_TOLERANCE_BLOCKS, minZ - EDGE_TOLERANCE_BLOCKS};
        double[] max = {maxX + EDGE_TOLERANCE_BLOCKS, maxY + EDGE_TOLERANCE_BLOCKS, maxZ + EDGE_TOLERANCE_BLOCKS};
        for (int axis = 0; axis < 3; ++axis) {
            double delta = target[axis] - origin[axis];
            // A zero delta means the segment runs parallel to this slab. It then hits only if its
            // constant coordinate lies inside the slab, and skipping the division avoids an
            // infinite inverse.
            if (delta == 0.0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return false;
                }
                continue;
            }
            double inverse = 1.0 / delta;
            // From x=0 to x=4 against a box spanning 1..2: inverse is 0.25, tNear is about 0.25
            // and tFar about 0.5, narrowing the interval to roughly [0.25, 0.5].
            double tNear = (min[axis] - origin[axis]) * inverse;
            double tFar = (max[axis] - origin[axis]) * inverse;
            // A negative delta reaches the max plane first, so the two values are swapped to keep
            // tNear the entry.
            if (tNear > tFar) {
                double swap = tNear;
                tNear = tFar;
                tFar = swap;
            }
            if (tNear > t0) {
                t0 = tNear;
            }
            if (tFar < t1) {
                t1 = tFar;
            }
            // Once the entry passes the exit, the slabs share no stretch of the segment.
            if (t0 > t1) {
                return false;
            }
        }
        // enterExit needs at least two slots; on a miss it is left untouched.
        enterExit[0] = t0;
        enterExit[1] = t1;
        return true;
    }

    // Segment-vs-box test (slab method), endpoints inclusive.
    public static boolean segmentHitsBox(
            double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Widening works on the parameter copies, so the caller's values are unchanged.
        minX -= EDGE_TOLERANCE_BLOCKS;
        minY -= EDGE_TOLERANCE_BLOCKS;
        minZ -= EDGE_TOLERANCE_BLOCKS;
        maxX += EDGE_TOLERANCE_BLOCKS;
        maxY += EDGE_TOLERANCE_BLOCKS;
        maxZ += EDGE_TOLERANCE_BLOCKS;
        double t0 = 0.0;
        double t1 = 1.0;
        double delta;
        double inverse;
        double tNear;
        double tFar;
        delta = toX - fromX;
        if (delta == 0.0) {
            if (fromX < minX || fromX > maxX) {
                return false;
            }
        } else {
            inverse = 1.0 / delta;
            tNear = (minX - fromX) * inverse;
            tFar = (maxX - fromX) * inverse;
            if (tNear > tFar) {
                double swap = tNear;
                tNear = tFar;
                tFar = swap;
            }
            if (tNear > t0) {
                t0 = tNear;
            }
            if (tFar < t1) {
                t1 = tFar;
            }
            if (t0 > t1) {
                return false;
            }
        }
        delta = toY - fromY;
        if (delta == 0.0) {
            if (fromY < minY || fromY > maxY) {
                return false;
            }
        } else {
            inverse = 1.0 / delta;
            tNear = (minY - fromY) * inverse;
            tFar = (maxY - fromY) * inverse;
            if (tNear > tFar) {
                double swap = tNear;
                tNear = tFar;
                tFar = swap;
            }
            if (tNear > t0) {
                t0 = tNear;
            }
            if (tFar < t1) {
                t1 = tFar;
            }
            if (t0 > t1) {
                return false;
            }
        }
        delta = toZ - fromZ;
        if (delta == 0.0) {
            // The last axis needs no further narrowing, so the parallel case returns its answer
            // directly.
            return fromZ >= minZ && fromZ <= maxZ;
        }
        inverse = 1.0 / delta;
        tNear = (minZ - fromZ) * inverse;
        tFar = (maxZ - fromZ) * inverse;
        if (tNear > tFar) {
            double swap = tNear;
            tNear = tFar;
            tFar = swap;
        }
        if (tNear > t0) {
            t0 = tNear;
        }
        if (tFar < t1) {
            t1 = tFar;
        }
        // Equal entry and exit still counts as a hit, as when the segment just touches a corner.
        return t0 <= t1;
    }
}
