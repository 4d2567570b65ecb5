package com.lorrorex.lidar.client;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.scan.ScanPoint;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Fixed-capacity ring of scan points kept as parallel arrays indexed by slot. Seq n lives in slot
 * n % capacity, and once full each new point overwrites the oldest. Only seqs in [oldestSeq(),
 * endSeq()) address current data.
 */
public final class PointCloudStore {

    private static final Logger LOG = LogUtils.getLogger();

    // ─── constants that must not depend on config ──────────────────────────────

    /**
     * Dimension indices are stored in a signed byte per slot, so 127 dimensions is the ceiling.
     */
    private static final int MAX_DIMENSIONS = Byte.MAX_VALUE;

    /**
     * Bits per cell axis: {@code 3 * 21 = 63 bits} of the {@code long} below.
     */
    private static final int CELL_BITS = 21;

    /**
     * 2^21 - 1. Masking keeps the low 21 bits of a cell coordinate, so negative cells wrap (-1
     * becomes 2097151) and cells 2^21 apart share bits.
     */
    private static final long CELL_MASK = (1L << CELL_BITS) - 1;

    /**
     * Mixing constant splitting the dimension hash between dimensions too far apart for the cell bits
     * to separate them
     */
    private static final long DIMENSION_MIX = 0x9E3779B97F4A7C15L;

    /**
     * Mixing constant splitting adjacent levels into unrelated grids, so cells of different levels
     * do not share a key.
     */
    private static final long LEVEL_MIX = 0xC2B2AE3D27D4EB4FL;

    /**
     * Sub-block resolution: each block's extent is split into 1024 steps per axis (≈0.001 blocks)
     */
    private static final int SUB_BITS = 10;

    /**
     * Units of {@link #SUB_BITS} along one axis inside a block
     */
    private static final int SUB_UNITS = 1 << SUB_BITS;

    /**
     * Unit mask of {@link #SUB_BITS}
     */
    private static final int SUB_MASK = SUB_UNITS - 1;

    /**
     * The lowest block Y the {@link BlockPos} packed key can represent.
     */
    private static final int MIN_Y = -2048;

    /**
     * With MIN_Y this gives 4096 values, the 12 y-bits of a BlockPos packed long.
     */
    private static final int MAX_Y = 2047;

    /**
     * Below this difference {@link #cellSpacing} counts as "unchanged"; the epsilon only guards the
     * comparison of doubles against rounding.
     */
    private static final double SPACING_EPSILON = 1.0e-6;

    /**
     * Range of thinning levels the flags byte can store.
     */
    static final int MIN_LEVEL = -2;

    /**
     * Level + 2 then spans 0..5, which fits the three bits of LEVEL_MASK.
     */
    static final int MAX_LEVEL = 3;

    // Bit layout of the flags byte: bit 0 — slot alive, bits 1..3 — level + 2 (packed to 0..5).
    private static final int ALIVE_BIT = 1;
    private static final int LEVEL_SHIFT = 1;
    /**
     * Bits 1..3 (0b1110).
     */
    private static final int LEVEL_MASK = 0xE;

    /**
     * The minimum range the level formula uses. A point at the sensor (literal zero range) would
     * otherwise give {@code log2(0) = -inf} and a garbage level
     */
    private static final double MIN_RANGE_BLOCKS = 0.5;

    // ─── storage arrays (first use allocates to config capacity, resize reallocates)
    // ────

    private long[] blockKeys = new long[0];
    /**
     * All arrays always have the same length; blockKeys.length is the capacity.
     */
    private int[] subPositions = new int[0];
    private int[] colors = new int[0];
    private byte[] dimensions = new byte[0];
    private byte[] intensities = new byte[0];
    private byte[] classifications = new byte[0];
    private short[] scanAngles = new short[0];
    private int[] drawTicks = new int[0];
    private byte[] flags = new byte[0];

    /**
     * Index of a dimension inside the store = the slot's dimension byte. An ordered table: a
     * dimension keeps its index until the store is cleared
     */
    private final List<ResourceKey<Level>> dimensionTable = new ArrayList<>();

    /**
     * {@link #cellKey} of every live slot stored under the current {@code cellSpacing}.
     */
    private final LongOpenHashSet occupiedCells = new LongOpenHashSet();

    /**
     * Increasing write counter. {@code slot = seq % capacity}, FIFO order = [oldestSeq, endSeq)
     */
    private long writeSeq;

    /**
     * Each warning is logged once; clear() re-arms only the tick warning.
     */
    private boolean dimensionOverflowLogged;
    private boolean rangeOverflowLogged;
    private boolean tickOverflowLogged;

    /**
     * Reference draw tick. The per-point {@code int} field stores the offset from it.
     */
    private long baseTick = Long.MIN_VALUE;

    /**
     * The {@code Config.pointSpacing} the {@link #occupiedCells} were computed with. A change
     * rebuilds the whole index, since a different spacing gives different cells
     */
    private double cellSpacing = -1.0;

    /**
     * Restores the cloud read back from a save file. The levels of the saved points are installed
     * as-is; points whose dimension no longer fits the dimension table are dropped.
     */
    public int restore(List<ScanPoint> newPoints, byte[] levels) {
        // Capacity follows the config on every call. A capacity of zero stores nothing.
        setCapacity(Config.maxStoredPoints);
        if (blockKeys.length == 0)
            return 0;

        syncCellSpacing();

        int added = 0;
        for (int i = 0; i < newPoints.size(); i++) {
            ScanPoint point = newPoints.get(i);
            int dimension = dimensionIndexOf(point.dimension());
            if (dimension < 0)
                continue;

            // levels is indexed in step with newPoints and needs at least as many entries. A level
            // outside [-2, 3] makes packFlags throw.
            int level = levels != null ? levels[i] : 0;
            // Restored points are not thinned against each other, but their cells are marked as
            // occupied for later scans
            if (Config.pointSpacing > 0.0) {
                occupiedCells.add(cellKey(point.position().x, point.position().y,
                        point.position().z, point.dimension().hashCode(), level));
            }

            // Restored points are stamped with tick 0, not a game time.
            push(point, dimension, 0L, level);
            added++;
        }
        return added;
    }

    /**
     * Appends the hit points of a finished scan without level assignment.
     *
     * @return The number of points actually stored
     */
    public int addAll(List<ScanPoint> newPoints, long gameTime) {
        return addAll(newPoints, gameTime, null);
    }

    /**
     * Appends the hit points of a finished scan, stamped with {@code gameTime} as their draw tick.
     *
     * @param sensorPos The eye position of the scan. {@code null} disables level assignment: every
     *                  point gets level 0
     * @return The number of points actually stored (the dimension table may overflow, the points
     * may thin out onto already occupied cells, or sit outside the packed y-range)
     */
    public int addAll(List<ScanPoint> newPoints, long gameTime, Vec3 sensorPos) {
        // A changed maxStoredPoints reallocates here, which also empties the cell index.
        setCapacity(Config.maxStoredPoints);
        if (blockKeys.length == 0)
            return 0;

        // Must run before any cellKey lookup, so the index matches the current spacing.
        syncCellSpacing();

        double spacing = Config.pointSpacing;
        int added = 0;
        for (ScanPoint point : newPoints) {
            int dimension = dimensionIndexOf(point.dimension());
            if (dimension < 0)
                continue;

            // A point the block key cannot pack is dropped here instead of colliding silently
            long blockKey = blockKeyOf(point.position().x, point.position().y, point.position().z);
            if (blockKey == Long.MIN_VALUE) {
                if (!rangeOverflowLogged) {
                    rangeOverflowLogged = true;
                    LOG.warn("lidar: point at y={} is outside the packed range, dropped",
                            point.position().y);
                }
                continue;
            }

            // Distance-based levels only apply when thinning is on and the sensor position is
            // known.
            int level = (spacing > 0.0 && sensorPos != null)
                    ? levelFor(point, sensorPos)
                    : 0;

            // One point per spacing cell: points of different dimensions or levels never collide,
            // since both are part of the key. The key comes from the stored (packed) position, as
            // cellKeyOf computes it when the point is evicted.
            if (spacing > 0.0) {
                int sub = subPositionOf(point.position().x, point.position().y, point.position().z);
                long key = cellKey(unpack(blockKey, sub, 0), unpack(blockKey, sub, 1), unpack(blockKey, sub, 2),
                        point.dimension().hashCode(), level);
                // add returns false for a key already present. The point is then dropped and not
                // counted.
                if (!occupiedCells.add(key))
                    continue;
            }

            push(point, dimension, gameTime, level);
            added++;
        }
        return added;
    }

    public int size() {
        // Before the ring wraps this is writeSeq; afterwards it stays at the capacity.
        return (int) Math.min(writeSeq, blockKeys.length);
    }

    public int capacity() {
        return blockKeys.length;
    }

    // ─── ring logic (seq/slot-keyed access) ────

    /**
     * The oldest slot still addressed by a seq.
     */
    public long oldestSeq() {
        return writeSeq - size();
    }

    /**
     * One past the newest slot.
     */
    public long endSeq() {
        return writeSeq;
    }

    /**
     * Whether the slot holds a point that has not been invalidated.
     */
    public boolean alive(long seq) {
        // seq must lie in [oldestSeq(), endSeq()); an older seq maps to a slot now holding a newer
        // point.
        return (flags[slot(seq)] & ALIVE_BIT) != 0;
    }

    /**
     * The stored LOD level of a slot: {@code unit = pointSpacing · 2^level}.
     */
    public int level(long seq) {
        // Example: flags 0b0111 gives (0b0110 >> 1) = 3, and 3 - 2 = level 1.
        return ((flags[slot(seq)] & LEVEL_MASK) >> LEVEL_SHIFT) + MIN_LEVEL;
    }

    /**
     * The live points currently in the store — a linear scan over the ring.
     */
    public int livePoints() {
        int count = 0;
        for (long seq = oldestSeq(); seq < endSeq(); seq++) {
            if (alive(seq))
                count++;
        }
        return count;
    }

    // ─── selective invalidation ────

    /**
     * Evicts the live slots of the given seq range whose block key is in {@code changedBlocks}.
     * Only the alive flag changes; keys and draw ticks are untouched.
     *
     * @param fromSeq first seq of the range, {@code toSeq} one past the last; both are clamped to
     *                the stored range
     * @return The number of evicted slots
     */
    public int invalidateRange(LongOpenHashSet changedBlocks, long fromSeq, long toSeq) {
        if (changedBlocks.isEmpty() || blockKeys.length == 0)
            return 0;
        // Clamping keeps seqs whose slots were already overwritten out of the loop.
        long from = Math.max(fromSeq, oldestSeq());
        long to = Math.min(toSeq, endSeq());
        int wiped = 0;
        boolean spaced = Config.pointSpacing > 0.0;
        for (long seq = from; seq < to; seq++) {
            int slot = slot(seq);
            if ((flags[slot] & ALIVE_BIT) != 0 && changedBlocks.contains(blockKeys[slot])) {
                if (spaced)
                    occupiedCells.remove(cellKeyOf(slot));
                flags[slot] &= ~ALIVE_BIT;
                // The renderer re-uploads the slot, so the evicted point stops being drawn.
                PointCloudRenderer.markSlotStale(seq, blockKeys.length);
                wiped++;
            }
        }
        return wiped;
    }

    public double x(long seq) {
        int slot = slot(seq);
        return unpack(blockKeys[slot], subPositions[slot], 0);
    }

    public double y(long seq) {
        int slot = slot(seq);
        return unpack(blockKeys[slot], subPositions[slot], 1);
    }

    public double z(long seq) {
        int slot = slot(seq);
        return unpack(blockKeys[slot], subPositions[slot], 2);
    }

    /**
     * The coarse half of the position.
     */
    public long blockKey(long seq) {
        return blockKeys[slot(seq)];
    }

    /**
     * The fine half of the position — sub-block resolution.
     */
    public int subPosition(long seq) {
        return subPositions[slot(seq)];
    }

    public int intensity8(long seq) {
        return intensities[slot(seq)] & 0xFF;
    }

    /**
     * ASPRS classification.
     */
    public byte classification(long seq) {
        return classifications[slot(seq)];
    }

    /**
     * Raw ASPRS scan angle.
     */
    public short scanAngleRaw(long seq) {
        return scanAngles[slot(seq)];
    }

    public int color(long seq) {
        return colors[slot(seq)];
    }

    public ResourceKey<Level> dimension(long seq) {
        // The byte is a table index below 127, so it is never negative.
        return dimensionTable.get(dimensions[slot(seq)]);
    }

    /**
     * The game time stamped on this point, restored from the stored offset and {@link #baseTick}.
     * No side effects.
     *
     * @return The absolute draw tick, or 0 while no tick has been stamped yet
     */
    public long drawTick(long seq) {
        return baseTick == Long.MIN_VALUE ? 0L : baseTick + drawTicks[slot(seq)];
    }

    /**
     * Stamps the slot with the given time as its draw tick.
     */
    public void markDrawn(long seq, long gameTime) {
        drawTicks[slot(seq)] = tickOffset(gameTime);
    }

    /**
     * Erases the stored points and resets the cell index, the dimension table and the draw tick
     * clock, then invalidates the render buffer.
     */
    public void clear() {
        // Only the flags are zeroed; the other arrays are overwritten as slots are reused.
        Arrays.fill(flags, (byte) 0);
        occupiedCells.clear();
        dimensionTable.clear();
        // The -1 sentinel makes the next syncCellSpacing rebuild.
        cellSpacing = -1.0;
        writeSeq = 0L;
        baseTick = Long.MIN_VALUE;
        tickOverflowLogged = false;
        PointCloudRenderer.markStale();
    }

    // ─── cell index ────

    /**
     * Rebuilds {@link #occupiedCells} from the live slots when {@code Config.pointSpacing} changed;
     * leaves it empty when thinning is switched off.
     */
    private void syncCellSpacing() {
        // The -1 sentinel never matches a spacing of zero or more, so the first call always
        // rebuilds.
        if (Math.abs(cellSpacing - Config.pointSpacing) < SPACING_EPSILON)
            return;
        cellSpacing = Config.pointSpacing;
        occupiedCells.clear();
        if (cellSpacing <= 0.0)
            return;
        for (long seq = oldestSeq(); seq < endSeq(); seq++) {
            int slot = slot(seq);
            if ((flags[slot] & ALIVE_BIT) != 0)
                occupiedCells.add(cellKeyOf(slot));
        }
    }

    /**
     * Ring slot of a seq
     */
    private int slot(long seq) {
        // Seqs are never negative, so the slot lies in [0, capacity). A capacity of zero would
        // throw ArithmeticException.
        return (int) (seq % blockKeys.length);
    }

    // ─── dimension table (the dimension byte stores the table index) ────

    private int dimensionIndexOf(ResourceKey<Level> dimension) {
        // Linear lookup over at most 127 entries.
        int found = dimensionTable.indexOf(dimension);
        if (found >= 0)
            return found;
        if (dimensionTable.size() >= MAX_DIMENSIONS) {
            if (!dimensionOverflowLogged) {
                dimensionOverflowLogged = true;
                LOG.warn("lidar: dimension table full ({}), points of {} dropped", MAX_DIMENSIONS,
                        dimension.identifier());
            }
            // Callers skip the point when they get -1.
            return -1;
        }
        dimensionTable.add(dimension);
        return dimensionTable.size() - 1;
    }

    // ─── position packing ────

    /**
     * The packed block key of a position. {@link Long#MIN_VALUE} is the out-of-range marker:
     * {@link BlockPos#asLong} does not bounds-check y and would silently truncate the y-bits
     */
    static long blockKeyOf(double x, double y, double z) {
        // Mth.floor puts y = -0.3 in block -1, not 0.
        int blockY = Mth.floor(y);
        if (blockY < MIN_Y || blockY > MAX_Y)
            return Long.MIN_VALUE;
        return BlockPos.asLong(Mth.floor(x), blockY, Mth.floor(z));
    }

    /**
     * The sub-block 10-bit fractions, three axes packed as {@code x<<20 | y<<10 | z} — the three fit
     * in an {@code int} (30 bits).
     */
    static int subPositionOf(double x, double y, double z) {
        int sx = subUnit(x);
        int sy = subUnit(y);
        int sz = subUnit(z);
        // Three 10-bit fields fill bits 0..29, so the int is never negative.
        return (sx << (2 * SUB_BITS)) | (sy << SUB_BITS) | sz;
    }

    private static int subUnit(double coordinate) {
        // Example: 10.25 gives fraction 0.25 and unit 256, while -0.25 gives 0.75 and unit 768.
        double fraction = coordinate - Math.floor(coordinate);
        int unit = (int) (fraction * SUB_UNITS);
        // Clamped because a tiny negative coordinate can round the fraction to 1.0 (unit 1024).
        // NaN casts to 0.
        return unit < 0 ? 0 : Math.min(unit, SUB_MASK);
    }

    /**
     * Restores one coordinate from a block key and sub-position, at the centre of its sub-unit.
     * {@code axis} is 0, 1 or 2 for x, y or z
     */
    static double unpack(long blockKey, int subPosition, int axis) {
        int block = switch (axis) {
            case 0 -> BlockPos.getX(blockKey);
            case 1 -> BlockPos.getY(blockKey);
            default -> BlockPos.getZ(blockKey);
        };
        int shift = switch (axis) {
            case 0 -> 2 * SUB_BITS;
            case 1 -> SUB_BITS;
            default -> 0;
        };
        // >>> binds tighter than &, so this is (subPosition >>> shift) & SUB_MASK.
        int sub = subPosition >>> shift & SUB_MASK;
        // Example: unit 256 gives block + 256.5 / 1024 ≈ block + 0.2505. The error is at most half
        // a unit, about 0.0005 blocks.
        return block + (sub + 0.5) / SUB_UNITS;
    }

    // ─── draw tick (offset from baseTick) ────

    /**
     * @return The offset from {@link #baseTick}, or {@link Integer#MAX_VALUE} when it does not fit
     * an int
     */
    private int tickOffset(long gameTime) {
        if (baseTick == Long.MIN_VALUE) {
            // The first stamp becomes the base, so its offset is 0.
            baseTick = gameTime;
        }
        long offset = gameTime - baseTick;
        // Time going back restarts the age clock; an offset too large for an int saturates
        if (offset < 0) {
            if (!tickOverflowLogged) {
                tickOverflowLogged = true;
                LOG.warn(
                        "lidar: game time went back by {} ticks, the age of points is counted anew",
                        -offset);
            }
            // After rebasing, offsets already stored are read against the new base.
            baseTick = gameTime;
            return 0;
        }
        if (offset > Integer.MAX_VALUE) {
            if (!tickOverflowLogged) {
                tickOverflowLogged = true;
                LOG.warn(
                        "lidar: draw tick offset {} does not fit an int, points stop ageing by time",
                        offset);
            }
            // The same logged flag covers both warnings, so only the first of them appears until
            // clear().
            return Integer.MAX_VALUE;
        }
        return (int) offset;
    }

    private void push(ScanPoint point, int dimension, long gameTime, int level) {
        int capacity = blockKeys.length;
        int slot = (int) (writeSeq % capacity);

        // Overwriting a live slot frees its cell, so later points do not thin against a cell with
        // no slot behind it
        if (writeSeq >= capacity && Config.pointSpacing > 0.0 && (flags[slot] & ALIVE_BIT) != 0) {
            occupiedCells.remove(cellKeyOf(slot));
        }

        // Written first: packFlags throws for a bad level before any array is touched.
        flags[slot] = packFlags(level);
        blockKeys[slot] = blockKeyOf(point.position().x, point.position().y, point.position().z);
        subPositions[slot] =
                subPositionOf(point.position().x, point.position().y, point.position().z);
        colors[slot] = point.colorRgb();
        intensities[slot] = (byte) point.intensity8();
        classifications[slot] = point.classification();
        scanAngles[slot] = point.scanAngleRaw();
        dimensions[slot] = (byte) dimension;
        drawTicks[slot] = tickOffset(gameTime);

        // Uses the seq just written, before the increment.
        PointCloudRenderer.markSlotStale(writeSeq, capacity);
        writeSeq++;
    }

    // ─── LOD levels ────

    /**
     * The thinning level of a point from its range to the sensor:
     * {@code unit = pointSpacing · 2^level}, clamped to {@code [}{@link #MIN_LEVEL}{@code ,}
     * {@link #MAX_LEVEL}{@code ]}.
     *
     * <p>
     * At {@code Config.spacingReferenceBlocks} distance from the sensor the level is 0; every
     * doubling of the range raises it by one.
     *
     * @param point     Used for the sensor distance
     * @param sensorPos The scan's eye position
     */
    static int levelFor(ScanPoint point, Vec3 sensorPos) {
        // Example: reference 16 and range 64 give log2(4) = level 2. A range of 0.5 gives
        // log2(1/32) = -5, clamped to -2.
        double range =
                Math.max(point.position().distanceTo(sensorPos), MIN_RANGE_BLOCKS);
        double reference = Math.max(Config.spacingReferenceBlocks, 1);
        // Math.round rounds half up: range 22.63 / 16 gives log2 ≈ 0.5 and level 1.
        int level = (int) Math.round(Math.log(range / reference) / Math.log(2.0));
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /**
     * The flag byte of a fresh point: alive bit + the packed level.
     */
    private static byte packFlags(int level) {
        if (level < MIN_LEVEL || level > MAX_LEVEL)
            throw new IllegalArgumentException(
                "lidar: thinning level " + level + " is outside the packed range");
        // Example: level 3 gives (5 << 1) | 1 = 0b1011.
        return (byte) (ALIVE_BIT | ((level - MIN_LEVEL) << LEVEL_SHIFT));
    }

    /**
     * The thinning cell key of a stored slot under the current {@code Config.pointSpacing},
     * computed from its unpacked position, dimension and level.
     */
    private long cellKeyOf(int slot) {
        // The key is built from the unpacked sub-unit centre, not the original coordinates.
        int level = ((flags[slot] & LEVEL_MASK) >> LEVEL_SHIFT) + MIN_LEVEL;
        int dimensionHash = dimensionTable.get(dimensions[slot]).hashCode();
        return cellKey(
                unpack(blockKeys[slot], subPositions[slot], 0),
                unpack(blockKeys[slot], subPositions[slot], 1),
                unpack(blockKeys[slot], subPositions[slot], 2),
                dimensionHash, level);
    }

    /**
     * Thinning key of a point: {@code cellX<<42 | cellY<<21 | cellZ}, each cell coordinate masked to
     * {@link #CELL_BITS} bits, mixed with the dimension- and level-splitting constants. The cell size
     * is {@code pointSpacing · 2^level}.
     */
    static long cellKey(double x, double y, double z, int dimensionHash, int level) {
        // Example: spacing 0.5 at level 1 gives cells 1.0 block wide.
        double spacing = Config.pointSpacing * Math.pow(2.0, level);
        long cx = ((long) Math.floor(x / spacing)) & CELL_MASK;
        long cy = ((long) Math.floor(y / spacing)) & CELL_MASK;
        long cz = ((long) Math.floor(z / spacing)) & CELL_MASK;
        long cell = (cx << (2 * CELL_BITS)) | (cy << CELL_BITS) | cz;
        // The int hash widens to long and the product wraps. Level 0 adds nothing to the key.
        return cell ^ (dimensionHash * DIMENSION_MIX) ^ (level * LEVEL_MIX);
    }

    // ─── capacity change (only when Config.maxStoredPoints changes) ────

    /**
     * Grows/shrinks the arrays to {@code capacity}, preserving the newest {@code min(size, capacity)}
     * points in FIFO order; the counter restarts under the new slot mapping. The cell index is reset
     * and rebuilt on the next sync.
     */
    private void setCapacity(int capacity) {
        if (capacity == blockKeys.length)
            return;
        // Keeps the newest points when shrinking.
        int kept = Math.min(size(), capacity);

        var newBlockKeys = new long[capacity];
        var newSubPositions = new int[capacity];
        var newColors = new int[capacity];
        var newDimensions = new byte[capacity];
        var newDrawTicks = new int[capacity];
        var newFlags = new byte[capacity];
        var newIntensities = new byte[capacity];
        var newClassifications = new byte[capacity];
        var newScanAngles = new short[capacity];

        for (int i = 0; i < kept; i++) {
            // Reads seqs writeSeq - kept + i, oldest first. When the old arrays are empty, kept is
            // 0 and no modulo runs.
            int from = (int) ((writeSeq - kept + i) % blockKeys.length);
            newBlockKeys[i] = blockKeys[from];
            newSubPositions[i] = subPositions[from];
            newColors[i] = colors[from];
            newDimensions[i] = dimensions[from];
            newDrawTicks[i] = drawTicks[from];
            newFlags[i] = flags[from];
            newIntensities[i] = intensities[from];
            newClassifications[i] = classifications[from];
            newScanAngles[i] = scanAngles[from];
        }

        blockKeys = newBlockKeys;
        subPositions = newSubPositions;
        colors = newColors;
        dimensions = newDimensions;
        drawTicks = newDrawTicks;
        flags = newFlags;
        intensities = newIntensities;
        classifications = newClassifications;
        scanAngles = newScanAngles;
        // Old seq order maps to slots 0..kept-1, so seq i now equals slot i.
        writeSeq = kept;
        occupiedCells.clear();
        cellSpacing = -1.0;
        Arrays.fill(newDrawTicks, kept, capacity, 0);
        // The buffer no longer describes the store under any seq of the previous generation
        PointCloudRenderer.markStale();
    }
}
