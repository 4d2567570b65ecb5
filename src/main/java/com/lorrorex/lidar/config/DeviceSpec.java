package com.lorrorex.lidar.config;

import java.util.OptionalDouble;
import java.util.OptionalInt;

/// One real-hardware reference point a preset can apply to the options.
///
/// Each instance carries a single {@link #source()} covering every value. Optional fields mean
/// the source does not publish that figure; a preset then leaves the matching option untouched.
public record DeviceSpec(
        /// Preset id, matched ignoring case.
        String id,
        /// Display name.
        String displayName,
        /// Citation line for the figures.
        String source,
        /// Range at 10% target reflectivity; metres equal blocks.
        double rangeAt10PercentMetres,
        /// Maximum range at the highest reflectivity the source states.
        OptionalDouble maxRangeMetres,
        /// Minimum range; absent when the source does not state one.
        OptionalDouble minRangeMetres,
        /// Total vertical field of view.
        double verticalFovDeg,
        /// Channel count.
        OptionalInt channels,
        /// Distance precision, in centimetres.
        OptionalDouble precisionCm,
        /// Laser beam divergence; absent when the source does not publish it.
        OptionalDouble beamDivergenceDeg,
        /// Aggregate point rate. Not applied to the options; compared against the achievable ray
        /// rate by {@link DevicePresets#rateShortfall}.
        double pointsPerSecond
) {

    /// @return the reflectivity at which the maximum range is reached, assuming range grows with
    ///     the square root of reflectivity from the 10% figure; empty when the device states no
    ///     maximum range.
    public OptionalDouble impliedReflectanceAtMaxRange() {
        if (maxRangeMetres.isEmpty()) {
            return OptionalDouble.empty();
        }
        double ratio = maxRangeMetres.getAsDouble() / rangeAt10PercentMetres;
        // If range grows with the square root of reflectivity, reflectivity grows with the square
        // of the range ratio. Example: os1, 250 over 90, gives a ratio of about 2.78 and 0.10 *
        // 7.72 = 0.77. The result is not capped: os0, 250 over 35, gives about 5.1.
        return OptionalDouble.of(0.10 * ratio * ratio);
    }
}
