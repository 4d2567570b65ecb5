package com.lorrorex.lidar.client;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.Config;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Per-stage timing of the scanner, summed over a window of ticks and written to the log once per
 * window while performance logging is enabled.
 *
 * <p>The heap is sampled every tick, and the lowest sample of the window is reported next to the
 * value at the moment of reporting. Before the first report the cost of the probe itself (two clock
 * reads) is calibrated, so the report can state how much of the measured time is the instrument.
 */
public final class ScanProfiler {

    public enum Stage {
        SCAN,
        STORE,
        REBUILD,
        CLIP,
        BLOCK_MODEL,
        ENTITY_MODEL,
        CARVE,
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Ticks per report at a 20 Hz tick rate: one line every ten seconds. */
    private static final int WINDOW_TICKS = 200;
    private static final double NANOS_PER_MS = 1_000_000.0;

    /** Start value handed out while profiling is off; {@link #end} ignores it. */
    private static final long NOT_MEASURED = Long.MIN_VALUE;

    /**
     * Indexed by Stage ordinal. A new Stage grows the arrays, but the report only shows stages
     * that tick() names explicitly.
     */
    private static final long[] totalNanos = new long[Stage.values().length];
    private static final long[] maxNanos = new long[Stage.values().length];
    private static final long[] calls = new long[Stage.values().length];

    private static long rays;
    private static long acceptedPoints;
    private static long carvedPoints;
    private static int ticksInWindow;

    /** Lowest heap use sampled in the current window. */
    private static long heapFloorMib = Long.MAX_VALUE;

    /** Cost of one start/end probe pair, measured from outside; negative until calibrated. */
    private static long probePairNanos = -1;

    /** Smallest positive step of the clock seen during calibration. */
    private static long clockResolutionNanos = -1;

    private static final int CALIBRATION_SAMPLES = 10_000;

    private ScanProfiler() {}

    public static boolean enabled() {
        return Config.logPerformance;
    }

    /**
     * While profiling is off this hands out NOT_MEASURED, the sentinel end() checks for, so a
     * probe that straddles the switch being turned on records nothing.
     */
    public static long start() {
        return enabled() ? System.nanoTime() : NOT_MEASURED;
    }

    public static void end(Stage stage, long startedAt) {
        // A sentinel start must be dropped: now minus Long.MIN_VALUE would wrap around and enter a
        // huge bogus elapsed time into the sums and the max.
        if (!enabled() || startedAt == NOT_MEASURED) {
            return;
        }
        long elapsed = System.nanoTime() - startedAt;
        int index = stage.ordinal();
        totalNanos[index] += elapsed;
        calls[index]++;
        if (elapsed > maxNanos[index]) {
            maxNanos[index] = elapsed;
        }
    }

    public static void countRays(int count) {
        if (enabled()) {
            rays += count;
        }
    }

    public static void countAccepted(int count) {
        if (enabled()) {
            acceptedPoints += count;
        }
    }

    public static void countCarved(int count) {
        if (enabled()) {
            carvedPoints += count;
        }
    }

    public static void tick(int cloudSize, int drawnPoints) {
        if (!enabled()) {
            return;
        }
        // Runs once, on the first enabled tick, because probePairNanos is never negative
        // afterwards; a calibration that yields 0 ns is not retried.
        if (probePairNanos < 0) {
            calibrate();
        }
        // Sampled before the window check, so the reporting tick's own sample also counts toward
        // the floor.
        long used = heapUsedMib();
        if (used < heapFloorMib) {
            heapFloorMib = used;
        }
        // The report comes on the 200th enabled tick. Counters are sums over exactly those ticks,
        // so dividing by WINDOW_TICKS gives per-tick averages.
        if (++ticksInWindow < WINDOW_TICKS) {
            return;
        }
        // rays and accepted use integer division, so 1,999 rays over 200 ticks log as 9; carved
        // uses a double and keeps the fraction (9.995).
        LOG.info("lidar perf: window={}t scan={} store={} rebuild={} clip={} blockModel={} entityModel={} carve={} rays={}/t accepted={}/t carved={}/t cloud={} drawn={} heap={}MiB floor={}MiB probe={}",
                WINDOW_TICKS,
                format(Stage.SCAN),
                format(Stage.STORE),
                format(Stage.REBUILD),
                format(Stage.CLIP),
                format(Stage.BLOCK_MODEL),
                format(Stage.ENTITY_MODEL),
                format(Stage.CARVE),
                rays / WINDOW_TICKS,
                acceptedPoints / WINDOW_TICKS,
                carvedPoints / (double) WINDOW_TICKS,
                cloudSize,
                drawnPoints,
                used,
                heapFloorMib,
                formatProbeCost());
        // heapFloorMib goes back to Long.MAX_VALUE so that the first sample of the next window
        // sets the floor.
        reset();
    }

    private static long heapUsedMib() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole MiB. Used heap includes garbage not yet collected,
        // which is why the window floor is reported too.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    /**
     * Measures the clock resolution and the cost of a probe pair, both as seen from outside the
     * loop and as the probes themselves report it, and logs the result.
     */
    private static void calibrate() {
        long resolution = Long.MAX_VALUE;
        for (int i = 0; i < CALIBRATION_SAMPLES; i++) {
            long before = System.nanoTime();
            long after = System.nanoTime();
            long step = after - before;
            // A zero step means both reads fell in the same clock tick, so it is not a resolution.
            if (step > 0 && step < resolution) {
                resolution = step;
            }
        }
        // A clock that never produced a positive step is reported as 0.
        clockResolutionNanos = resolution == Long.MAX_VALUE ? 0 : resolution;
        long startedAt = System.nanoTime();
        // What the probes report about themselves, as opposed to the wall time of the whole loop.
        long measuredInside = 0;
        for (int i = 0; i < CALIBRATION_SAMPLES; i++) {
            long probeStart = System.nanoTime();
            measuredInside += System.nanoTime() - probeStart;
        }
        long wall = System.nanoTime() - startedAt;
        // Wall time per iteration, including loop overhead. Example: 250,000 ns over 10,000
        // samples gives 25 ns.
        probePairNanos = wall / CALIBRATION_SAMPLES;
        long reported = measuredInside / CALIBRATION_SAMPLES;
        LOG.info("lidar perf: instrument calibrated, clock resolution {} ns, probe pair {} ns measured from outside, {} ns as the instrument reports it, unreported difference {} ns, {} samples",
                clockResolutionNanos, probePairNanos, reported, probePairNanos - reported, CALIBRATION_SAMPLES);
    }

    private static String format(Stage stage) {
        int index = stage.ordinal();
        // A stage with no calls in the window prints "-", which also keeps the average from
        // dividing by zero.
        if (calls[index] == 0) {
            return "-";
        }
        // Example: 40,000,000 ns over the window is 0.2 ms per tick; with 400 calls the average is
        // 0.1 ms per call.
        double sumMsPerTick = totalNanos[index] / (double) WINDOW_TICKS / NANOS_PER_MS;
        double avgMs = totalNanos[index] / (double) calls[index] / NANOS_PER_MS;
        double maxMs = maxNanos[index] / NANOS_PER_MS;
        return String.format(Locale.ROOT, "sum=%.3fms/t avg=%.5fms max=%.3fms n=%d",
                sumMsPerTick, avgMs, maxMs, calls[index]);
    }

    private static String formatProbeCost() {
        // A probe cost of 0 ns cannot be scaled meaningfully, so it is treated like a missing
        // calibration.
        if (probePairNanos <= 0) {
            return "unmeasured";
        }
        long totalCalls = 0;
        for (long value : calls) {
            totalCalls += value;
        }
        // Estimated share of the instrument. Example: 4,000 probe pairs at 25 ns over 200 ticks is
        // 500 ns, printed as 0.001ms/t.
        return String.format(Locale.ROOT, "%.3fms/t", totalCalls * (double) probePairNanos / WINDOW_TICKS / NANOS_PER_MS);
    }

    private static void reset() {
        Arrays.fill(totalNanos, 0L);
        Arrays.fill(maxNanos, 0L);
        Arrays.fill(calls, 0L);
        rays = 0;
        acceptedPoints = 0;
        carvedPoints = 0;
        ticksInWindow = 0;
        heapFloorMib = Long.MAX_VALUE;
    }
}
