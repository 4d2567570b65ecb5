package com.lorrorex.lidar.config;

import com.lorrorex.lidar.Config;

import java.util.List;

/**
 * The registry: every config option declared once, in display order.
 *
 * <p>Validation and search in {@link SettingsModel} run against this list. It mirrors the fields
 * on {@code Config}, each entry writing its value through its own setter.
 *
 * <p>Entries carry the sources behind their numbers where there is one.
 */
public final class Options {

    /** Ouster OS1 figures cited as the source of several sensor options. */
    private static final String OS1 = "Ouster OS1 datasheet: range at 10 percent reflectivity "
            + "90 m, beam divergence 0.18 deg, precision 0.25 to 1.5 cm, minimum range 0.0 m.";

    /** Source for the separation needed before two echoes are reported apart. */
    private static final String VLP16 = "Velodyne VLP-16 user manual: two echoes are reported "
            + "separately only when the targets are about a metre apart or more.";

    private static final List<Option> REGISTRY = List.of(

            // ---- Presets ----
            new Option.StringOption("sensorPreset", Option.Category.SENSOR, List.of(
                    "Load the specifications of a real sensor: custom, os0, os1, os2.",
                    "Applied once when the value changes, so a hand-edited option is never silently undone.",
                    "Figures come from the vendor product pages; what each preset writes is listed in the log."),
                    "ouster.com product pages, retrieved 2026-08-17", false, DevicePresets.CUSTOM,
                    List.of(DevicePresets.CUSTOM, "os0", "os1", "os2"), v -> Config.sensorPreset = v),
            new Option.StringOption("appliedPreset", Option.Category.SYSTEM, List.of(
                    "Which preset was applied last. Do not edit: it is how a preset is applied once instead of on every load."),
                    null, true, DevicePresets.CUSTOM, List.of(), v -> Config.appliedPreset = v),

            // ---- Scan ----
            new Option.IntOption("maxRange", Option.Category.SCAN, "blocks", List.of(
                    "Max scan ray distance."), null, false, 48, 4, 256, new int[0],
                    v -> Config.maxRange = v),
            new Option.IntOption("maxReturnsPerRay", Option.Category.SENSOR, Option.DIMENSIONLESS, List.of(
                    "Max returns per ray. A ray continues through non-opaque blocks (glass, leaves, plants, fluids)."),
                    null, false, 3, 1, 8, new int[0],
                    v -> Config.maxReturnsPerRay = v),
            new Option.IntOption("raysPerTick", Option.Category.SCAN, "rays per tick", List.of(
                    "Rays cast per tick while the scan key is held.",
                    "A real OS1 emits about 10.4 million points per second against 10240 rays per second here."),
                    null, false, 512, 1, 8192, new int[]{96, 256}, v -> Config.raysPerTick = v),
            new Option.IntOption("scanFovDeg", Option.Category.SCAN, "degrees", List.of(
                    "Base opening angle of the scan pattern.",
                    "Line mode uses it as fan width; the cone modes use it times 0.25, 1.0 and 2.0."),
                    null, false, 60, 2, 170, new int[0], v -> Config.scanFovDeg = v),

            // ---- Sensor ----
            new Option.IntOption("rangeAt10PercentBlocks", Option.Category.SENSOR, "blocks", List.of(
                    "Sensor range spec: distance at which a 10 percent reflective target still returns.",
                    "Darker targets drop out sooner, brighter ones reach further, and the limit grows with the square of distance."),
                    OS1, false, 96, 8, 512, new int[0],
                    v -> Config.rangeAt10PercentBlocks = v),
            new Option.DoubleOption("beamDivergenceDeg", Option.Category.SENSOR, "degrees", List.of(
                    "Beam divergence, full angle. Widens the footprint with distance."), OS1, false,
                    0.18, 0.0, 5.0, new double[0], v -> Config.beamDivergenceDeg = v),
            new Option.DoubleOption("rangeNoiseCm", Option.Category.SENSOR, "centimetres", List.of(
                    "Range noise, one sigma. Gives the cloud its thickness."), OS1, false,
                    1.0, 0.0, 100.0, new double[0], v -> Config.rangeNoiseCm = v),
            new Option.IntOption("sensorChannels", Option.Category.SENSOR, "channels", List.of(
                    "Vertical channels of the sensor, as in a multi-channel lidar (Ouster OS1: 32, 64 or 128)."),
                    OS1, false, 64, 1, 256, new int[0],
                    v -> Config.sensorChannels = v),
            new Option.IntOption("spinDegPerTick", Option.Category.SCAN, "degrees per tick", List.of(
                    "Azimuth swept per tick in spin mode. 18 deg per tick is one revolution per second."),
                    null, false, 30, 1, 360, new int[0], v -> Config.spinDegPerTick = v),
            new Option.StringOption("returnMode", Option.Category.SENSOR, List.of(
                    "Receiver return mode, as configured on a real sensor: all, first, last, strongest, dual.",
                    "A pulse crossing leaves, glass or a fence comes back as several echoes; the sensor is told which to report.",
                    "dual reports the strongest and the last, which is what Velodyne and Ouster call dual return.",
                    "all reports every echo and gives the densest cloud, which is why it is the default here."),
                    null, false, "all",
                    List.of("all", "first", "last", "strongest", "dual"),
                    v -> Config.setReturnMode(v)),
            new Option.DoubleOption("returnSeparationBlocks", Option.Category.SENSOR, "blocks", List.of(
                    "Range resolution: two echoes closer together than this merge into one.",
                    "A pulse has a length, so targets nearer than half of it cannot be told apart.",
                    "0 turns the check off and lets glass one centimetre from a wall give two echoes."),
                    VLP16, false, 1.0, 0.0, 16.0, new double[0], v -> Config.returnSeparationBlocks = v),
            new Option.DoubleOption("minRangeBlocks", Option.Category.SENSOR, "blocks", List.of(
                    "Blind zone: returns closer than this are discarded.",
                    "Sensors with separate transmit and receive optics have one, about a metre on a VLP-16."),
                    OS1, false, 0.0, 0.0, 16.0, new double[0], v -> Config.minRangeBlocks = v),
            new Option.StringOption("colorMode", Option.Category.RENDER, List.of(
                    "Point color: distance (rainbow ramp), intensity (return strength, grey), material (block map color).",
                    "The colour is decided when a point is measured and kept with it, so this also decides what the export carries.",
                    "Changing it does not recolour points already scanned: set material before scanning if you want block colours in the file."),
                    null, false, "distance",
                    List.of("distance", "intensity", "material"), v -> Config.setColorMode(v)),

            // ---- Point cloud ----
            new Option.IntOption("maxStoredPoints", Option.Category.CLOUD, "points", List.of(
                    "Point cloud capacity (ring buffer, oldest point evicted first).",
                    "A point costs 26 bytes in the Java heap and 16 in video memory, and thinning adds about 13 more for its cell index.",
                    "The heap arrays are allocated at full capacity as soon as the first point is stored, not as the cloud fills,",
                    "and clearing the cloud does not give them back: only lowering this value does.",
                    "The default reserves about 250 MB straight away and reaches about 390 MB once the cloud is full."),
                    null, false, 10_000_000, 0, 32_000_000,
                    new int[]{20_000, 50_000, 80_000, 300_000, 1_000_000, 3_000_000, 5_000_000},
                    v -> Config.maxStoredPoints = v),
            new Option.DoubleOption("pointSpacing", Option.Category.CLOUD, "blocks", List.of(
                    "Grid step for thinning. A hit landing in an already occupied cell is dropped,",
                    "so rescanning a surface does not consume the buffer. 0 disables thinning."),
                    null, false, 0.15, 0.0, 2.0, new double[]{0.2},
                    v -> Config.pointSpacing = v),
            new Option.IntOption("spacingReferenceBlocks", Option.Category.CLOUD, "blocks", List.of(
                    "Distance at which the thinning grid step equals pointSpacing.",
                    "Closer surfaces get a finer grid, further ones a coarser grid, which is how a real scan behaves:",
                    "angular ray density is constant, so surface density falls with distance."),
                    null, false, 16, 1, 256, new int[0],
                    v -> Config.spacingReferenceBlocks = v),

            // ---- Render ----
            new Option.IntOption("pointLifetimeTicks", Option.Category.RENDER, "ticks", List.of(
                    "Particle lifetime of one point on the fallback render path.",
                    "Also the refresh period: the whole cloud is redrawn once per this interval."),
                    null, false, 200, 20, 6000, new int[0],
                    v -> Config.pointLifetimeTicks = v),
            new Option.DoubleOption("pointSize", Option.Category.RENDER, "blocks", List.of(
                    "Point quad size on the fallback particle path."),
                    null, false, 0.05, 0.01, 0.5, new double[0], v -> Config.pointSize = (float) v),
            new Option.IntOption("renderRange", Option.Category.RENDER, "blocks", List.of(
                    "Max distance from the player at which stored points are redrawn. Independent of maxRange."),
                    null, false, 96, 8, 512, new int[0],
                    v -> Config.renderRange = v),
            new Option.BooleanOption("gpuPointRenderer", Option.Category.RENDER, List.of(
                    "Draw the point cloud from GPU vertex buffers instead of spawning a particle per point.",
                    "Off falls back to particles, which caps the cloud at a few tens of thousands of points."),
                    null, false, true, v -> Config.gpuPointRenderer = v),
            new Option.DoubleOption("pointPixelSize", Option.Category.RENDER, "pixels", List.of(
                    "Fixed point size for the GPU renderer. 0 lets the size follow distance,",
                    "which is what makes a near point look nearer than a far one."),
                    null, false, 0.0, 0.0, 16.0, new double[0], v -> Config.pointPixelSize = v),

            // ---- Depth ----
            new Option.BooleanOption("scalePointsWithDistance", Option.Category.DEPTH, List.of(
                    "Size points by distance: a point stands for a patch of surface pointSpacing blocks across,",
                    "so it shrinks as 1/distance. This is the relative size depth cue."),
                    "Webvision NBK11512, monocular depth cues: relative size.", false, true,
                    v -> Config.scalePointsWithDistance = v),
            new Option.DoubleOption("depthCueFalloffBlocks", Option.Category.DEPTH, "blocks", List.of(
                    "Distance over which point brightness falls to 1/e, following Koschmieder's law for aerial perspective.",
                    "42 puts the edge of a 96 block render range at about 10 percent brightness. 0 turns the cue off."),
                    "Koschmieder's law of atmospheric contrast attenuation; Webvision NBK11512, aerial perspective.",
                    false, 42.0, 0.0, 512.0, new double[0], v -> Config.depthCueFalloffBlocks = v),
            new Option.DoubleOption("depthCueMinBrightness", Option.Category.DEPTH, "fraction", List.of(
                    "Lower bound of the brightness cue. Keeps distant points visible instead of fading them to black."),
                    null, false, 0.12, 0.0, 1.0, new double[0],
                    v -> Config.depthCueMinBrightness = v),
            new Option.BooleanOption("edlEnabled", Option.Category.DEPTH, List.of(
                    "Eye-Dome Lighting: darken a point when its neighbours on screen are nearer to the camera.",
                    "The standard shading technique for point clouds (CloudCompare, Potree, ArcGIS Pro)."),
                    "Boucheny, Eye-Dome Lighting: a non-photorealistic shading technique (Kitware).",
                    false, true, v -> Config.edlEnabled = v),
            new Option.DoubleOption("edlStrength", Option.Category.DEPTH, "fraction", List.of(
                    "Strength of eye-dome lighting.",
                    "At 1.0 an edge where distance changes by ten percent darkens to about a half."),
                    null, false, 1.0, 0.0, 10.0, new double[0], v -> Config.edlStrength = v),
            new Option.DoubleOption("edlRadiusPixels", Option.Category.DEPTH, "pixels", List.of(
                    "Neighbour distance for eye-dome lighting. Larger outlines thicker and costs the same."),
                    null, false, 2.0, 0.5, 16.0, new double[0], v -> Config.edlRadiusPixels = v),
            new Option.BooleanOption("roundPoints", Option.Category.RENDER, List.of(
                    "Draw points as discs instead of squares.",
                    "A real beam footprint is round, and a square reads as an artefact when points are large on screen."),
                    null, false, true, v -> Config.roundPoints = v),

            // ---- Map scan ----
            new Option.IntOption("mapScanRadius", Option.Category.MAP, "blocks", List.of(
                    "Radius of the area map scan (key H).",
                    "The scan walks the connected air volume around the player and puts points on the block faces it touches."),
                    null, false, 32, 4, 64, new int[0],
                    v -> Config.mapScanRadius = v),
            new Option.IntOption("mapScanBlocksPerTick", Option.Category.MAP, "cells per tick", List.of(
                    "Air cells processed per tick by the area map scan. Higher finishes sooner and costs more per tick."),
                    null, false, 4000, 200, 50_000, new int[0],
                    v -> Config.mapScanBlocksPerTick = v),
            new Option.IntOption("mapScanFaceSamples", Option.Category.MAP, "samples per edge", List.of(
                    "Points per block face edge for the area map scan: 2 means a 2x2 grid, four points per face."),
                    null, false, 3, 1, 6, new int[]{2},
                    v -> Config.mapScanFaceSamples = v),

            // ---- Entity ----
            new Option.IntOption("entityRefreshTicks", Option.Category.ENTITY, "ticks", List.of(
                    "Ticks between redraws of entity-attached points.",
                    "Lower follows a moving target more closely and costs a buffer rebuild more often."),
                    null, false, 3, 1, 20, new int[0], v -> Config.entityRefreshTicks = v),
            new Option.IntOption("maxEntityPoints", Option.Category.ENTITY, "points", List.of(
                    "Capacity for points attached to entities.",
                    "They follow the entity and are not saved to disk. 0 disables entity scanning."),
                    null, false, 30_000, 0, 200_000, new int[]{800, 6000},
                    v -> Config.maxEntityPoints = v),
            new Option.DoubleOption("entityPointSpacing", Option.Category.ENTITY, "blocks", List.of(
                    "Grid step for thinning points on entities, measured in the entity's own frame.",
                    "Separate from pointSpacing because a body is small. 0 disables thinning on entities."),
                    null, false, 0.025, 0.0, 1.0, new double[]{0.04},
                    v -> Config.entityPointSpacing = v),

            // ---- Scanner / hide world ----
            new Option.BooleanOption("scannerShowItems", Option.Category.SCANNER, List.of(
                    "While the world is hidden (key B), keep dropped items visible."), null, false, true,
                    v -> Config.scannerShowItems = v),
            new Option.BooleanOption("scannerShowNameTags", Option.Category.SCANNER, List.of(
                    "While the world is hidden (key B), keep name tags visible: player nicknames, named mobs,",
                    "and the invisible armour stands servers use for floating text."),
                    null, false, true, v -> Config.scannerShowNameTags = v),
            new Option.BooleanOption("scannerShowDisplays", Option.Category.SCANNER, List.of(
                    "While the world is hidden (key B), keep display entities visible: text, item and block displays."),
                    null, false, true, v -> Config.scannerShowDisplays = v),
            new Option.BooleanOption("hideWorld", Option.Category.SCANNER, List.of(
                    "Hide the world (terrain, entities, sky, clouds, weather) and leave only the point cloud on black.",
                    "Toggled in game with B."),
                    null, false, true, v -> Config.setHideWorld(v)),

            // ---- System ----
            new Option.StringOption("exportFormat", Option.Category.SYSTEM, List.of(
                    "Which files the export key (K) writes: las, ply, or both.",
                    "LAS 1.4 point record format 7 is the ASPRS standard for lidar data and is what a survey tool expects.",
                    "PLY carries the same fields and is read by mesh tools as well; coordinates in it are double precision.",
                    "both writes two files from one press and costs the time and the disk space of both."),
                    null, false, "las", List.of("las", "ply", "both"),
                    v -> Config.setExportFormat(v)),
            new Option.BooleanOption("savePointCloud", Option.Category.SYSTEM, List.of(
                    "Save the point cloud on leaving a world and load it back on rejoining.",
                    "File: <game dir>/lidar/<world>.lidar"), null, false, true,
                    v -> Config.savePointCloud = v),
            new Option.BooleanOption("scanSound", Option.Category.SYSTEM, List.of(
                    "Scanner click while a scan key is held."), null, false, true,
                    v -> Config.scanSound = v),
            new Option.BooleanOption("logPerformance", Option.Category.SYSTEM, List.of(
                    "Log a timing line every 200 ticks: scan, store and buffer rebuild times, rays and points per tick."),
                    null, false, false,
                    v -> Config.logPerformance = v),
            new Option.IntOption("welcomeShownVersion", Option.Category.SYSTEM, Option.DIMENSIONLESS, List.of(
                    "Which version of the welcome screen has been seen. Do not edit: raising it hides the screen, lowering it shows it again."),
                    null, true, 0, 0, 1000, new int[0], v -> Config.welcomeShownVersion = v),
            new Option.IntOption("configVersion", Option.Category.SYSTEM, Option.DIMENSIONLESS, List.of(
                    "Config layout version. Do not edit: it is how untouched values from older versions get moved to new defaults."),
                    null, true, 0, 0, 1000, new int[0], v -> Config.configVersion = v));

    private Options() {}

    /**
     * Records that this version's welcome screen was shown and saves that option immediately.
     *
     * @throws IllegalStateException if the registry has no welcomeShownVersion entry
     */
    public static void recordWelcomeShown(int version) {
        for (Option option : REGISTRY) {
            if (option.key().equals("welcomeShownVersion") && option instanceof Option.IntOption intOption) {
                intOption.set(version);
                intOption.save();
                Config.welcomeShownVersion = version;
                return;
            }
        }
        throw new IllegalStateException("lidar: welcomeShownVersion is missing from the registry");
    }

    /** Every option in display order, including the hidden ones. */
    public static List<Option> all() {
        return REGISTRY;
    }
}
