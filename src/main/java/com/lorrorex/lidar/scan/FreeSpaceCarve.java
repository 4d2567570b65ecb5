package com.lorrorex.lidar.scan;

/**
 * Free-space carving along a ray: how much of the clear segment before an accepted hit may be claimed
 * empty, keeping a margin before the hit for range noise and cell quantisation.
 */
public final class FreeSpaceCarve {
    /** Centimetres per block, to turn the cm range noise into block units. */
    private static final double CENTIMETRES_PER_BLOCK = 100.0;
    /** Number of standard deviations of range noise kept clear. */
    private static final double SIGMA_COVERAGE = 3.0;

    private FreeSpaceCarve() {}

    /**
     * Margin in blocks kept clear before the hit: the 3σ range-noise term (widened by √2) plus half the
     * diagonal of a grid cell. Negative inputs count as zero.
     */
    public static double marginBlocks(double rangeNoiseCm, double cellSpacingBlocks) {
        double sigma = Math.max(0.0, rangeNoiseCm) / CENTIMETRES_PER_BLOCK;
        // E.g. 2 cm noise: 3 * 0.02 * √2 ≈ 0.085. With 0.1-block cells, adding 0.087 gives a
        // margin of about 0.17 blocks.
        double sigma3 = SIGMA_COVERAGE * sigma * Math.sqrt(2.0);
        // Half a cell diagonal: √3/2 of the cell spacing.
        return sigma3 + Math.max(0.0, cellSpacingBlocks) * Math.sqrt(3.0) / 2.0;
    }

    /**
     * Fraction of a {@code hitRange}-blocks ray to claim as free space: everything to the hit minus the
     * {@link #marginBlocks margin}, as a fraction of the range. A sub-margin beam or a NaN, zero or
     * negative range claims nothing.
     */
    public static double carvedFraction(double hitRange, double margin) {
        // Written as a negated comparison so NaN also returns 0.
        if (!(hitRange > 0.0)) return 0.0; // NaN/0/negative carve nothing
        double free = hitRange - Math.max(0.0, margin);
        if (free <= 0.0) return 0.0;
        // E.g. a 10-block hit with a 0.17 margin carves 0.983 of the ray.
        return free / hitRange;
    }
}
