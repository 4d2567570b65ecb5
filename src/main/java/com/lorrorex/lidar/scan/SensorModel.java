package com.lorrorex.lidar.scan;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Pure, deterministic pieces of the sensor model: reflectance fold, range-dependent detection,
 * Beer-Lambert losses, energy-limited maximum range, intensity, Gaussian range noise and beam
 * jitter.
 *
 * <p>Reference calibration: a matte target (reflectance 0.1) at perfect incidence is detected at
 * exactly {@code rangeAt10Percent}; brighter targets stretch the distance according to the
 * square-root law, weaker ones shrink it. Detection is decided in the squared fractional
 * distance, without a square root.
 *
 * <p>No randomness except in the explicitly random-parameterized methods.
 */
public final class SensorModel {

    /** Unit of the LAS scan angle in degrees. */
    private static final double SCAN_ANGLE_STEP_DEG = 0.006;
    /** Largest raw scan angle: 180 degrees, straight up. */
    private static final int SCAN_ANGLE_MAX_RAW = 30_000;

    /**
     * The beam's angle off nadir as the LAS scan angle: degrees off straight-down
     * ({@code 0} = nadir, {@code 30000} = zenith) in units of {@link #SCAN_ANGLE_STEP_DEG}.
     * {@code directionY} is the vertical component of the unit-length ray direction.
     */
    public static short scanAngleRaw(double directionY) {
        // The clamp keeps acos defined when rounding puts the component just past ±1. Example: y =
        // -1 gives 0, a horizontal ray (90 degrees) gives 15000, and y = 1 gives 30000.
        double cosineFromNadir = Math.max(-1.0, Math.min(1.0, -directionY));
        double degreesOffNadir = Math.toDegrees(Math.acos(cosineFromNadir));
        long raw = Math.round(degreesOffNadir / SCAN_ANGLE_STEP_DEG);
        // The largest value, 30000, fits in a short, so the cast never wraps.
        return (short) Math.max(0, Math.min(SCAN_ANGLE_MAX_RAW, raw));
    }

    /** Matte diffuse reflectance - the calibration target of the {@code rangeAt10Percent} rating. */
    public static final double REFERENCE_REFLECTANCE = 0.10;

    /** Lower bound on the signal-to-limit ratio before taking its logarithm. */
    private static final double INTENSITY_FLOOR = 1.0e-6;

    /** Truncation of the range noise in sigmas; also the number of decades the intensity scale spans. */
    private static final double MAX_NOISE_SIGMAS = 3.0;

    public static final double MIN_PULSE_ENERGY = 0.01;

    /** Beer-Lambert extinction per block in full rain under open sky. */
    public static final double RAIN_EXTINCTION_PER_BLOCK = 0.00806;

    /** Extinction multiplier during a thunderstorm. */
    public static final double THUNDER_FACTOR = 2.0;

    /** Extra limit factor at full solar strength. */
    public static final double SOLAR_NOISE_FACTOR = 1.0;
    /** Cap on the noise multiplier of {@link #noiseSigmaBlocks}. */
    private static final double MAX_NOISE_FACTOR = 6.0;

    /**
     * Reflectance modulated by a Phong-like term: {@code reflectance · cos(θ)^exponent}.
     * With exponent 1 this is the Lambertian cosine.
     */
    public static double effectiveReflectance(double reflectance, double cosIncidence, double specularExponent) {
        // A backfacing hit has a negative cosine, which clamps to 0, so it keeps reflectance only
        // when the exponent is 0.
        double cos = Mth.clamp(cosIncidence, 0.0, 1.0);
        return reflectance * Math.pow(cos, specularExponent);
    }

    /**
     * The lowest effective reflectance still detected at the given range:
     * {@code 0.1 · (r / R0)^2}, so the matte target is detected exactly up to the rated range.
     * A non-positive rated range detects nothing.
     */
    public static double detectionLimit(double rangeBlocks, double rangeAt10PercentBlocks) {
        // MAX_VALUE makes detected() false for any finite reflectance.
        if (rangeAt10PercentBlocks <= 0.0) {
            return Double.MAX_VALUE;
        }
        double ratio = rangeBlocks / rangeAt10PercentBlocks;
        // Example: R0 = 100 at range 50 gives 0.025, and at range 200 gives 0.4.
        return REFERENCE_REFLECTANCE * ratio * ratio;
    }

    /** Whether the effective reflectance reaches the detection limit at the given distance. */
    public static boolean detected(double effectiveReflectance, double rangeBlocks, double rangeAt10PercentBlocks) {
        return effectiveReflectance >= detectionLimit(rangeBlocks, rangeAt10PercentBlocks);
    }

    /**
     * Relative returned signal {@code E · reflectance}.
     */
    public static double returnedSignal(double pulseEnergy, double effectiveReflectance) {
        return pulseEnergy * effectiveReflectance;
    }

    /**
     * Pulse energy still available after one medium passage: {@code E · transmittance}, at most
     * the energy the target did not reflect, and never negative.
     */
    public static double energyAfter(double pulseEnergy, double effectiveReflectance, double transmittance) {
        double passed = pulseEnergy * Mth.clamp(transmittance, 0.0, 1.0);
        double reflected = returnedSignal(pulseEnergy, effectiveReflectance);
        // Example: E 1, reflectance 0.3 and transmittance 0.9 leave min(0.9, 0.7) = 0.7. A
        // reflectance above 1 would make the remainder negative, hence the floor at 0.
        return Math.max(Math.min(passed, pulseEnergy - reflected), 0.0);
    }

    /**
     * Beer-Lambert extinction coefficient from the rain level, the thunder boost and the sky
     * exposure. Zero without rain.
     */
    public static double extinctionPerBlock(double rainLevel01, boolean thundering, double skyFraction01) {
        double rain = Mth.clamp(rainLevel01, 0.0, 1.0);
        double sky = Mth.clamp(skyFraction01, 0.0, 1.0);
        // Full rain under open sky in a thunderstorm gives 0.01612 per block.
        return RAIN_EXTINCTION_PER_BLOCK * rain * sky * (thundering ? THUNDER_FACTOR : 1.0);
    }

    /**
     * Round-trip Beer-Lambert transmittance over twice the path length: {@code exp(-2 k d)}.
     * Returns 1 for no medium, so every ray call site can multiply unconditionally.
     */
    public static double atmosphericTransmission(double rangeBlocks, double extinctionPerBlock) {
        if (extinctionPerBlock <= 0.0) {
            return 1.0;
        }
        // Example: rain extinction of 0.00806 over 100 blocks leaves exp(-1.612), about 0.2 of the
        // pulse.
        return Math.exp(-2.0 * extinctionPerBlock * Math.max(rangeBlocks, 0.0));
    }

    /**
     * Limit factor from solar strength: 1 in darkness, rising to {@code 1 + SOLAR_NOISE_FACTOR}
     * in full sun.
     */
    public static double solarLimitFactor(double solar01) {
        return 1.0 + SOLAR_NOISE_FACTOR * Mth.clamp(solar01, 0.0, 1.0);
    }

    /**
     * Range noise sigma: {@code baseSigmaBlocks} scaled by {@code sqrt(limit / signal)}, clamped
     * to between 1 and {@link #MAX_NOISE_FACTOR} times the base. Weaker signals get more noise;
     * a non-positive signal or limit gets the maximum.
     */
    public static double noiseSigmaBlocks(double signal, double limit, double baseSigmaBlocks) {
        if (signal <= 0.0 || limit <= 0.0) {
            return baseSigmaBlocks * MAX_NOISE_FACTOR;
        }
        // Example: a signal nine times below the limit triples sigma. A signal above the limit
        // gives a factor below 1, which is clamped, so sigma never falls below the base.
        double factor = Mth.clamp(Math.sqrt(limit / signal), 1.0, MAX_NOISE_FACTOR);
        return baseSigmaBlocks * factor;
    }

    /**
     * The range at which the effective reflectance just equals the detection limit:
     * {@code R_max = R0 * sqrt(reflectance / 0.1)}.
     */
    public static double maxRangeBlocks(double effectiveReflectance, double rangeAt10PercentBlocks) {
        // This is the inverse of detectionLimit: reflectance 0.4 reaches twice the rated range,
        // and 0.025 reaches half of it.
        return rangeAt10PercentBlocks * Math.sqrt(Math.max(effectiveReflectance, 0.0) / REFERENCE_REFLECTANCE);
    }

    /**
     * Intensity in 0..1 on a logarithmic scale of the ratio of effective reflectance to the
     * detection limit: at the limit 0, three decades above it 1.
     */
    public static float intensity01(double effectiveReflectance, double rangeBlocks, double rangeAt10PercentBlocks) {
        double limit = detectionLimit(rangeBlocks, rangeAt10PercentBlocks);
        // Only a zero range or an infinite rating gives a zero limit; any reflectance then reads
        // as full intensity.
        if (limit <= 0.0) {
            return 1.0F;
        }
        // Ratios below the limit, including reflectance 0, clamp to 0.
        double ratio = Math.max(effectiveReflectance / limit, INTENSITY_FLOOR);
        // The floor keeps log10 finite for zero or negative reflectance. Example: ten times the
        // limit gives 1/3, and a thousand times gives 1.
        double decades = Math.log10(ratio);
        return (float) Mth.clamp(decades / MAX_NOISE_SIGMAS, 0.0, 1.0);
    }

    /**
     * Zero-mean Gaussian range noise, truncated to ±3σ. No randomness is drawn for a
     * non-positive sigma.
     */
    public static double rangeNoiseBlocks(RandomSource random, double sigmaBlocks) {
        if (sigmaBlocks <= 0.0) {
            return 0.0;
        }
        double noise = random.nextGaussian() * sigmaBlocks;
        double limit = MAX_NOISE_SIGMAS * sigmaBlocks;
        return Mth.clamp(noise, -limit, limit);
    }

    /**
     * Uniform angular jitter of a ray direction around its aim axis, in [-divergence/2, +divergence/2).
     * Always draws one random value, also at divergence 0.
     */
    public static double beamJitterRad(RandomSource random, double divergenceDeg) {
        double halfAngleRad = Math.toRadians(divergenceDeg) * 0.5;
        // Drawing even at divergence 0 keeps the number of random draws per ray independent of the
        // divergence.
        return (random.nextDouble() * 2.0 - 1.0) * halfAngleRad;
    }

    private SensorModel() {
    }
}
