package com.lorrorex.lidar.config;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import org.slf4j.Logger;

/// Hardware reference points and the action that applies one to the options.
///
/// A preset writes range, field of view and, where its source publishes them, channels,
/// minimum range, precision and beam divergence. The point rate is not written; callers compare
/// it against the achievable ray rate with {@link #rateShortfall}.
public final class DevicePresets {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Not an id in SPECS, so byId(CUSTOM) returns empty.
     */
    public static final String CUSTOM = "custom";

    private static final String OUSTER_PAGE = "ouster.com product page, retrieved 2026-08-17";

    /**
     * Arguments follow the DeviceSpec component order: id, name, source, range at 10%, maximum
     * range, minimum range, vertical field of view, channels, precision, divergence, point rate.
     */
    private static final List<DeviceSpec> SPECS = List.of(
            new DeviceSpec("os0", "Ouster OS0 (ultra-wide)", OUSTER_PAGE,
                    35, OptionalDouble.of(250), OptionalDouble.of(0), 90,
                    OptionalInt.empty(), OptionalDouble.empty(), OptionalDouble.empty(),
                    1.04e7),
            new DeviceSpec("os1", "Ouster OS1 (mid-range)", OUSTER_PAGE,
                    90, OptionalDouble.of(250), OptionalDouble.of(0), 45,
                    OptionalInt.of(128), OptionalDouble.of(1.0), OptionalDouble.of(0.18),
                    1.04e7),
            new DeviceSpec("os2", "Ouster OS2 (long-range)", OUSTER_PAGE,
                    200, OptionalDouble.of(400), OptionalDouble.empty(), 22.5,
                    OptionalInt.of(128), OptionalDouble.of(2.0), OptionalDouble.empty(),
                    2.62e6));

    private DevicePresets() {
    }

    /// @return every preset, in display order. Immutable.
    public static List<DeviceSpec> all() {
        return SPECS;
    }

    /// @return the preset with the given id, compared ignoring case, or empty when no preset
    ///     matches.
    public static Optional<DeviceSpec> byId(String id) {
        for (DeviceSpec spec : SPECS) {
            // A null id matches nothing, since equalsIgnoreCase returns false for null.
            if (spec.id().equalsIgnoreCase(id)) {
                return Optional.of(spec);
            }
        }
        return Optional.empty();
    }

    /// @return the whole-block value for a figure in metres: one metre per block, rounded to the
    ///     nearest block.
    static int blocksFromMetres(double metres) {
        // Math.round rounds halves up, so 22.5 becomes 23. The field of view below is rounded the
        // same way.
        return (int) Math.round(metres);
    }

    /// Applies the preset to the live options.
    /// @return the written keys with their new values, as {@code key=value}; options whose value
    ///     falls outside their range are left out.
    public static List<String> applyTo(DeviceSpec spec) {
        List<String> written = new ArrayList<>();
        // Each write stands alone: a rejected or unknown key is logged and skipped while the
        // others still apply. The list keeps the write order.
        setInt("rangeAt10PercentBlocks", blocksFromMetres(spec.rangeAt10PercentMetres()), written);
        setInt("scanFovDeg", (int) Math.round(spec.verticalFovDeg()), written);
        spec.channels().ifPresent(channels -> setInt("sensorChannels", channels, written));
        // Metres go in unconverted, because one metre is one block.
        spec.minRangeMetres().ifPresent(metres -> setDouble("minRangeBlocks", metres, written));
        spec.precisionCm().ifPresent(cm -> setDouble("rangeNoiseCm", cm, written));
        spec.beamDivergenceDeg().ifPresent(deg -> setDouble("beamDivergenceDeg", deg, written));
        return written;
    }

    /// @return how many times over the preset's point rate exceeds the achievable ray rate of
    ///     {@code raysPerTick} rays at {@code ticksPerSecond} ticks per second.
    public static double rateShortfall(DeviceSpec spec, int raysPerTick, int ticksPerSecond) {
        double achievable = (double) raysPerTick * ticksPerSecond;
        // Example: 2.62e6 points per second against 1000 rays per tick at 20 ticks per second
        // (20000 rays per second) gives 131. Zero rays or ticks give positive infinity.
        return spec.pointsPerSecond() / achievable;
    }

    private static void setInt(String key, int value, List<String> written) {
        for (Option option : Options.all()) {
            // A key that exists with another option type does not match here, so it ends in the
            // unknown-option warning.
            if (option.key().equals(key) && option instanceof Option.IntOption intOption) {
                if (value < intOption.min() || value > intOption.max()) {
                    // Reported rather than clamped, so no value is written that the device does
                    // not have.
                    LOG.warn("lidar: preset value {} for {} is outside the option range {}..{},"
                            + " not applied", value, key, intOption.min(), intOption.max());
                    return;
                }
                intOption.set(value);
                written.add(key + "=" + value);
                return;
            }
        }
        LOG.warn("lidar: preset refers to unknown int option {}", key);
    }

    private static void setDouble(String key, double value, List<String> written) {
        for (Option option : Options.all()) {
            if (option.key().equals(key) && option instanceof Option.DoubleOption doubleOption) {
                // Same rule as setInt: an out-of-range value is logged and not written, never
                // clamped.
                if (value < doubleOption.min() || value > doubleOption.max()) {
                    LOG.warn("lidar: preset value {} for {} is outside the option range {}..{},"
                            + " not applied", value, key, doubleOption.min(), doubleOption.max());
                    return;
                }
                doubleOption.set(value);
                written.add(key + "=" + value);
                return;
            }
        }
        LOG.warn("lidar: preset refers to unknown double option {}", key);
    }
}
