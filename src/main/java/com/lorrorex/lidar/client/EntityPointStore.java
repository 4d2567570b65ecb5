/*
 * Keeps entity-hit points in a ring sized from Config.maxEntityPoints, with two indexes kept in
 * step. A set of occupied cells at entityPointSpacing rejects a second point in the same cell. A
 * per-unit-block count lets callers skip empty blocks. addAll first resizes or rekeys when
 * capacity or spacing changed, then pushes each point. push evicts the oldest point when the ring
 * is full, and carve removes points in given cells and compacts the ring. get(index) reads points
 * oldest first.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.scan.ScanPoint;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;

/**
 * Bounded ring of points that landed on entities, with at most one point per
 * occupancy cell. When full, the oldest point is evicted.
 */
public final class EntityPointStore {

    /**
     * Three 21-bit coordinates pack into 63 bits. Each coordinate is masked to its low 21 bits, so
     * positions 2,097,152 cells apart share a key.
     */
    private static final int CELL_BITS = 21;
    private static final long CELL_MASK = (1L << CELL_BITS) - 1L;

    private ScanPoint[] points = new ScanPoint[0];
    private final LongOpenHashSet occupiedCells = new LongOpenHashSet();
    private final Long2IntOpenHashMap blockCounts = new Long2IntOpenHashMap();
    private int size;
    private int head;
    /** The entityPointSpacing the occupied cells were keyed with. */
    private double cellSpacing;

    public int addAll(List<ScanPoint> newPoints) {
        setCapacity(Config.maxEntityPoints);
        // With a capacity of zero the array is empty and nothing is added.
        if (points.length == 0) {
            return 0;
        }

        double spacing = Config.entityPointSpacing;
        int added = 0;
        for (ScanPoint point : newPoints) {
            // With a spacing of zero or below, no cell check is made, every point is pushed, and
            // the 0 key goes unused.
            long key = spacing > 0.0 ? cellKey(point, spacing) : 0L;
            if (spacing > 0.0 && !occupiedCells.add(key)) {
                continue;
            }
            push(point);
            added++;
        }
        return added;
    }

    public int size() {
        return size;
    }

    public ScanPoint get(int index) {
        // Index 0 is the oldest held point; index must be below size.
        return points[(head + index) % points.length];
    }

    public boolean occupied(long cellKey) {
        return occupiedCells.contains(cellKey);
    }

    /** Whether any held point lies in the unit block with key blockKey. */
    public boolean blockOccupied(long blockKey) {
        return blockCounts.get(blockKey) > 0;
    }

    public static long blockKeyOf(double x, double y, double z) {
        // The coordinate is floored, then masked, so negative coordinates wrap into the 21-bit
        // range: x = -1 becomes 2,097,151.
        long bx = ((long) Math.floor(x)) & CELL_MASK;
        long by = ((long) Math.floor(y)) & CELL_MASK;
        long bz = ((long) Math.floor(z)) & CELL_MASK;
        return (bx << (CELL_BITS * 2)) | (by << CELL_BITS) | bz;
    }

    public int occupiedBlockCount() {
        return blockCounts.size();
    }

    private void rememberBlock(ScanPoint point) {
        long key = blockKeyOf(point.position().x, point.position().y, point.position().z);
        blockCounts.addTo(key, 1);
    }

    /**
     * Decrements the block's count and removes the entry at zero, so occupiedBlockCount counts
     * only blocks that still hold points.
     */
    private void forgetBlock(ScanPoint point) {
        long key = blockKeyOf(point.position().x, point.position().y, point.position().z);
        int left = blockCounts.get(key) - 1;
        if (left <= 0) {
            blockCounts.remove(key);
        } else {
            blockCounts.put(key, left);
        }
    }

    /**
     * Uses the same packing as blockKeyOf but on cells of size spacing: with spacing 0.25, x = 1.3
     * gives floor(5.2) = 5.
     */
    public static long keyOf(double x, double y, double z, double spacing) {
        long cx = ((long) Math.floor(x / spacing)) & CELL_MASK;
        long cy = ((long) Math.floor(y / spacing)) & CELL_MASK;
        long cz = ((long) Math.floor(z / spacing)) & CELL_MASK;
        return (cx << (CELL_BITS * 2)) | (cy << CELL_BITS) | cz;
    }

    /**
     * Removes every held point whose occupancy cell is in carvedCells. Each
     * removed point releases its cell from occupiedCells so it can be filled
     * again. Compacts the ring back to origin; returns the number of points removed.
     */
    public int carve(LongOpenHashSet carvedCells) {
        if (carvedCells.isEmpty() || size == 0) {
            return 0;
        }
        double spacing = Config.entityPointSpacing;
        if (!(spacing > 0.0)) {
            return 0;
        }

        // A fresh array of the same capacity receives the kept points from index 0 in ring order,
        // which is why head resets to 0.
        ScanPoint[] kept = new ScanPoint[points.length];
        int keptCount = 0;
        int removed = 0;
        for (int i = 0; i < size; i++) {
            ScanPoint point = points[(head + i) % points.length];
            long key = cellKey(point, spacing);
            if (carvedCells.contains(key)) {
                occupiedCells.remove(key);
                forgetBlock(point);
                removed++;
            } else {
                kept[keptCount++] = point;
            }
        }

        points = kept;
        head = 0;
        size = keptCount;
        return removed;
    }

    public void clear() {
        Arrays.fill(points, null);
        occupiedCells.clear();
        blockCounts.clear();
        head = 0;
        size = 0;
    }

    /**
     * When full, the slot at head (the oldest point) is overwritten and head advances, so head
     * stays the oldest. The evicted point releases its cell and block count. Example: capacity 3,
     * size 3, head 0 puts the new point in slot 0 and moves head to 1.
     */
    private void push(ScanPoint point) {
        int capacity = points.length;
        rememberBlock(point);
        if (size == capacity) {
            ScanPoint evicted = points[head];
            if (evicted != null) {
                if (Config.entityPointSpacing > 0.0) {
                    occupiedCells.remove(cellKey(evicted, Config.entityPointSpacing));
                }
                forgetBlock(evicted);
            }
            points[head] = point;
            head = (head + 1) % capacity;
        } else {
            points[(head + size) % capacity] = point;
            size++;
        }
    }

    private static long cellKey(ScanPoint point, double spacing) {
        return keyOf(point.position().x, point.position().y, point.position().z, spacing);
    }

    /**
     * Keeps the newest min(size, capacity) points, oldest first, and rebuilds both indexes from
     * them; a changed spacing rebuilds them too.
     */
    private void setCapacity(int capacity) {
        // Nothing is rebuilt while both capacity and spacing are unchanged since the last rebuild,
        // which keeps repeated addAll calls cheap.
        if (capacity == points.length && Config.entityPointSpacing == cellSpacing) {
            return;
        }
        int kept = Math.min(size, capacity);
        ScanPoint[] resized = new ScanPoint[capacity];
        for (int i = 0; i < kept; i++) {
            // Copies the newest kept points. Example: size 5, capacity 3, head 2 and old length 8
            // read indices (2+5-3+i)%8 = 4, 5, 6.
            resized[i] = points[(head + size - kept + i) % points.length];
        }
        points = resized;
        head = 0;
        size = kept;
        occupiedCells.clear();
        blockCounts.clear();
        double spacing = cellSpacing = Config.entityPointSpacing;
        for (int i = 0; i < kept; i++) {
            if (spacing > 0.0) {
                occupiedCells.add(cellKey(resized[i], spacing));
            }
            rememberBlock(resized[i]);
        }
    }
}
