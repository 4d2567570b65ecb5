package com.lorrorex.lidar.scan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * How a scan spreads its rays into world space: {@link #LINE} sweeps a thin fan through the aim
 * direction, {@link #NARROW}/{@link #NORMAL}/{@link #WIDE} spread rays over a cone whose FOV is the
 * base FOV scaled by the preset. Cone sweeps run on evenly spaced elevation channels with uniformly
 * random azimuth.
 *
 * <p>{@link #SPIN} ignores the aim and sweeps a <b>world-fixed</b> vertical fan
 * ({@link #SPIN_VERTICAL_FOV_DEG}) whose azimuth advances by a given number of degrees per call.
 */
public enum ScanMode {
    LINE("line", 1.0F, false),
    NARROW("narrow", 0.25F, false),
    NORMAL("normal", 1.0F, false),
    WIDE("wide", 2.0F, false),
    SPIN("spin", 1.0F, true);

    /** Angular thickness of the {@link #LINE} sheet, to light up a surface instead of a thread. */
    private static final double PLANE_THICKNESS_RAD = Math.toRadians(1.5);
    /** Near-degenerate horizontal direction below which the spread right-axis falls back to +X. */
    private static final double VERTICAL_VIEW_EPS = 1.0E-4;
    private static final float MIN_FOV_DEG = 2.0F;
    private static final float MAX_FOV_DEG = 170.0F;
    /** Vertical fan of the {@link #SPIN} sweep. */
    private static final float SPIN_VERTICAL_FOV_DEG = 90.0F;

    private final String id;
    private final float fovFactor;
    private final boolean worldFixed;

    ScanMode(String id, float fovFactor, boolean worldFixed) {
        this.id = id;
        this.fovFactor = fovFactor;
        this.worldFixed = worldFixed;
    }

    public String id() {
        return this.id;
    }

    /** The next mode in declaration order, wrapping around. */
    public ScanMode next() {
        ScanMode[] values = values();
        // Cycle order follows declaration order, so reordering the constants changes both next()
        // and the ordinals; SPIN wraps back to LINE.
        return values[(this.ordinal() + 1) % values.length];
    }

    /** The field of view this mode scans: the base FOV scaled by the preset and clamped.
     * {@link #SPIN} ignores the base FOV and always uses {@link #SPIN_VERTICAL_FOV_DEG}. */
    public float fovDeg(int baseFovDeg) {
        // Example: base 70 gives NORMAL 70, NARROW 17.5 and WIDE 140; base 100 puts WIDE at 200,
        // clamped to 170. LINE keeps the plain base.
        return this == SPIN
                ? SPIN_VERTICAL_FOV_DEG
                : Mth.clamp(baseFovDeg * this.fovFactor, MIN_FOV_DEG, MAX_FOV_DEG);
    }

    /**
     * Distribute {@code rayBudget} ray directions into the FOV around {@code forward}.
     *
     * <p>{@code channels} is the number of elevation channels. For {@link #SPIN},
     * {@code azimuthPhaseDeg} is the starting azimuth of this sweep in degrees and
     * {@code spinDegPerTick} the azimuth span the sweep covers; the other modes ignore both.
     * Per-ray jitter comes from {@code random}.
     */
    public List<Vec3> directions(Vec3 forward, RandomSource random, int rayBudget, float fovDeg, int channels, double azimuthPhaseDeg, double spinDegPerTick) {
        List<Vec3> out = new ArrayList<>(rayBudget);
        if (this.worldFixed) {
            addSpin(random, rayBudget, fovDeg, channels, azimuthPhaseDeg, spinDegPerTick, out);
            return out;
        }

        // Right axis for the transverse spread; flat +X when looking (almost) straight
        // up or down, where the horizontal projection of the forward vector vanishes.
        Vec3 right = rightOf(forward);
        // Outside the +X fallback, right is horizontal and perpendicular to forward, so up has the
        // length of forward and a unit forward keeps every ray below unit length.
        Vec3 up = right.cross(forward);

        if (this == LINE) {
            addFan(forward, right, up, random, rayBudget, fovDeg, out);
            return out;
        }
        addCone(forward, right, up, random, rayBudget, fovDeg, channels, out);
        return out;
    }

    /**
     * Evenly spaced rays across the FOV in the forward/right plane, each jittered by up to half
     * a step along the fan and by up to half of {@link #PLANE_THICKNESS_RAD} across it.
     */
    private static void addFan(Vec3 forward, Vec3 right, Vec3 up, RandomSource random, int rayBudget, float fovDeg, List<Vec3> out) {
        double half = Math.toRadians(fovDeg) * 0.5;
        // A single ray has no spacing: step is 0, the ray points along forward and only the
        // thickness jitter applies.
        double step = rayBudget > 1 ? 2.0 * half / (rayBudget - 1) : 0.0;
        for (int index = 0; index < rayBudget; index++) {
            double lateral = rayBudget > 1 ? -half + index * step : 0.0;
            // Jitter of up to half a step either way fills the gaps between rays, so the end rays
            // can reach half a step past the FOV edge.
            lateral += (random.nextDouble() - 0.5) * step;
            double vertical = (random.nextDouble() - 0.5) * PLANE_THICKNESS_RAD;
            Vec3 direction = forward.scale(Math.cos(lateral))
                    .add(right.scale(Math.sin(lateral)));
            direction = direction.scale(Math.cos(vertical))
                    .add(up.scale(Math.sin(vertical)));
            out.add(direction);
        }
    }

    /**
     * Elevation channels evenly spaced across the FOV, rays assigned to them round-robin,
     * each with a uniformly random azimuth within the FOV.
     */
    private static void addCone(Vec3 forward, Vec3 right, Vec3 up, RandomSource random, int rayBudget, float fovDeg, int channels, List<Vec3> out) {
        double half = Math.toRadians(fovDeg) * 0.5;
        // There are never more channels than rays, so no channel stays empty; a zero or negative
        // channel count falls back to one.
        int usedChannels = Math.max(1, Math.min(channels, rayBudget));
        double channelStep = usedChannels > 1 ? 2.0 * half / (usedChannels - 1) : 0.0;
        for (int index = 0; index < rayBudget; index++) {
            // Round-robin fill: 10 rays on 4 channels give channels 0 and 1 three rays each and
            // channels 2 and 3 two.
            int channel = index % usedChannels;
            double vertical = usedChannels > 1 ? -half + channel * channelStep : 0.0;
            double azimuth = (random.nextDouble() * 2.0 - 1.0) * half;
            Vec3 direction = forward.scale(Math.cos(azimuth))
                    .add(right.scale(Math.sin(azimuth)));
            direction = direction.scale(Math.cos(vertical))
                    .add(up.scale(Math.sin(vertical)));
            out.add(direction);
        }
    }

    /**
     * Vertical fan of {@code channels} elevation angles over {@code fovDeg}, repeated in
     * columns at azimuth {@code spinPhaseDeg} + column * ({@code spinDegPerTick} / columns).
     */
    private static void addSpin(RandomSource random, int rayBudget, float fovDeg, int channels, double spinPhaseDeg, double spinDegPerTick, List<Vec3> out) {
        int usedChannels = Math.max(1, Math.min(channels, rayBudget));
        // Integer division drops the remainder: 100 rays on 32 channels give 3 columns, or 96
        // rays. There is at least one column, so even a zero budget yields one ray.
        int columns = Math.max(1, rayBudget / usedChannels);
        double half = fovDeg * 0.5;
        // This step is in degrees, unlike the radians of the cone and the fan: 90 degrees over the
        // 31 gaps between 32 channels is about 2.9 degrees.
        double channelStep = usedChannels > 1 ? fovDeg / (usedChannels - 1) : 0.0;
        // Columns cover the phase up to, but not including, phase + span, so a following sweep
        // that starts at phase + span adds no duplicate column.
        double columnStep = spinDegPerTick / columns;
        for (int column = 0; column < columns; column++) {
            double yawDeg = spinPhaseDeg + column * columnStep;
            for (int channel = 0; channel < usedChannels; channel++) {
                double pitchDeg = usedChannels > 1 ? -half + channel * channelStep : 0.0;
                // Positive elevation points up, while Minecraft pitch is negative upwards.
                out.add(fromAnglesDeg((float) yawDeg, (float) -pitchDeg));
            }
        }
    }

    /** Unit direction from Minecraft yaw/pitch angles in degrees. */
    private static Vec3 fromAnglesDeg(float yaw, float pitch) {
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double cosPitch = Math.cos(pitchRad);
        // Yaw 0 points to +Z and yaw 90 to -X; pitch -90 gives +Y.
        return new Vec3(Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
    }

    private static Vec3 rightOf(Vec3 forward) {
        double horizontal = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        if (horizontal < VERTICAL_VIEW_EPS) {
            // Near-degenerate: spread along +X instead.
            return new Vec3(1.0, 0.0, 0.0);
        }
        // Example: forward +X gives right +Z, and then up is +Y.
        return new Vec3(-forward.z / horizontal, 0.0, forward.x / horizontal);
    }
}
