/*
 * Holds the mod's client settings in public static fields that the rest of the mod reads directly.
 * The ForgeConfigSpec is built once from the Options registry, and each option defines its own
 * entry. On every config event the stored version is migrated first. Next, a newly selected sensor
 * preset is written into the options. Only then does every option's apply step run, so the values
 * written by migration and presets are in place for it. The three mode enums sit behind getters
 * and are set from raw strings, which fall back to a default when the text is unrecognised.
 */
package com.lorrorex.lidar;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.config.DevicePresets;
import com.lorrorex.lidar.config.DeviceSpec;
import com.lorrorex.lidar.config.Option;
import com.lorrorex.lidar.config.Options;

import java.util.List;
import java.util.Optional;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = LidarMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Config {

    /**
     * Built once when the class loads, and registered as the CLIENT config by LidarMod.
     */
    static final ForgeConfigSpec SPEC = buildSpec();

    /**
     * Any stored configVersion below 4 makes migrate() run every option's migrate step once and
     * then stamp 4.
     */
    private static final int CURRENT_CONFIG_VERSION = 4;

    /**
     * Nothing in this class assigns these fields directly.
     */
    public static int maxRange;
    public static int maxReturnsPerRay;
    public static int raysPerTick;
    public static int scanFovDeg;
    public static int rangeAt10PercentBlocks;
    public static double beamDivergenceDeg;
    public static double rangeNoiseCm;
    public static int sensorChannels;
    public static int spinDegPerTick;
    public static double returnSeparationBlocks;
    public static double minRangeBlocks;

    public static int maxStoredPoints;
    public static double pointSpacing;
    public static int spacingReferenceBlocks;
    public static int pointLifetimeTicks;
    public static float pointSize;

    public static int renderRange;
    public static boolean gpuPointRenderer;
    public static double pointPixelSize;
    public static boolean scalePointsWithDistance;
    public static double depthCueFalloffBlocks;
    public static double depthCueMinBrightness;
    public static boolean edlEnabled;
    public static double edlStrength;
    public static double edlRadiusPixels;
    public static boolean roundPoints;

    public static int mapScanRadius;
    public static int mapScanBlocksPerTick;
    public static int mapScanFaceSamples;

    public static int entityRefreshTicks;
    public static int maxEntityPoints;
    public static double entityPointSpacing;
    public static boolean scannerShowItems;
    public static boolean scannerShowNameTags;
    public static boolean scannerShowDisplays;

    public static boolean savePointCloud;
    public static boolean logPerformance;
    public static boolean scanSound;
    public static int configVersion;
    public static int welcomeShownVersion;
    public static String sensorPreset;
    public static String appliedPreset;

    public enum ColorMode { DISTANCE, INTENSITY, MATERIAL }
    public enum ReturnMode { ALL, FIRST, LAST, STRONGEST, DUAL }
    public enum ExportFormat { LAS, PLY, BOTH }

    /**
     * These start at the same values the setters fall back to on unrecognised input.
     */
    private static ColorMode colorMode = ColorMode.DISTANCE;
    private static ReturnMode returnMode = ReturnMode.ALL;
    private static ExportFormat exportFormat = ExportFormat.LAS;

    public static ColorMode colorMode() { return colorMode; }

    public static ReturnMode returnMode() { return returnMode; }

    public static ExportFormat exportFormat() { return exportFormat; }

    /**
     * Matches constant names ignoring case, so "intensity" selects INTENSITY. Any other text,
     * including null (equalsIgnoreCase is false for null), logs a warning and resets to DISTANCE
     * rather than keeping the previous mode.
     */
    public static void setColorMode(String raw) {
        for (ColorMode mode : ColorMode.values()) {
            if (mode.name().equalsIgnoreCase(raw)) {
                colorMode = mode;
                return;
            }
        }
        LogUtils.getLogger().warn("lidar: unknown colorMode '{}', using distance", raw);
        colorMode = ColorMode.DISTANCE;
    }

    /**
     * Same matching as setColorMode; "dual" selects DUAL, and unmatched input resets to ALL.
     */
    public static void setReturnMode(String raw) {
        for (ReturnMode mode : ReturnMode.values()) {
            if (mode.name().equalsIgnoreCase(raw)) {
                returnMode = mode;
                return;
            }
        }
        LogUtils.getLogger().warn("lidar: unknown returnMode '{}', using all", raw);
        returnMode = ReturnMode.ALL;
    }

    /**
     * Same matching; "ply" selects PLY, and unmatched input resets to LAS.
     */
    public static void setExportFormat(String raw) {
        for (ExportFormat format : ExportFormat.values()) {
            if (format.name().equalsIgnoreCase(raw)) {
                exportFormat = format;
                return;
            }
        }
        LogUtils.getLogger().warn("lidar: unknown exportFormat '{}', using las", raw);
        exportFormat = ExportFormat.LAS;
    }

    /**
     * The flag is forwarded to WorldHiding rather than stored in this config.
     */
    public static void setHideWorld(boolean value) {
        WorldHiding.set(value);
    }

    private Config() {}

    /**
     * Each Option adds its own entry to the shared builder, in the order Options.all() yields
     * them.
     */
    private static ForgeConfigSpec buildSpec() {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        for (Option option : Options.all()) {
            option.define(builder);
        }
        return builder.build();
    }

    /**
     * Returns early once the stored version reaches 4. Otherwise every option's migrate runs; the
     * |= keeps the loop going after one reports a change, where || would short-circuit. The
     * version is then set in memory but saved only if something changed. Example: stored version 3
     * and no option changed means the version becomes 4 in memory with no save.
     */
    private static void migrate() {
        Option.IntOption versionOption = versionOption();
        if (versionOption.current() >= CURRENT_CONFIG_VERSION) {
            return;
        }
        boolean changed = false;
        for (Option option : Options.all()) {
            changed |= option.migrate();
        }
        versionOption.set(CURRENT_CONFIG_VERSION);
        if (changed) {
            versionOption.save();
        }
    }

    /**
     * A linear search by key. It throws if no "configVersion" entry exists, and the cast fails if
     * that entry is not an IntOption.
     */
    private static Option.IntOption versionOption() {
        for (Option option : Options.all()) {
            if (option.key().equals("configVersion")) {
                return (Option.IntOption) option;
            }
        }
        throw new IllegalStateException("lidar: the configVersion option is missing from the registry");
    }

    /**
     * When the selected preset equals the last applied one, nothing happens, so reloads do not
     * rewrite options. The CUSTOM id is only recorded as applied and leaves every option
     * untouched. An unknown id logs a warning and leaves appliedPreset as it was, so the same id
     * is checked again on the next load.
     */
    private static void applyPresetIfChanged() {
        Option.StringOption selected = stringOption("sensorPreset");
        Option.StringOption applied = stringOption("appliedPreset");
        String wanted = selected.current();
        if (wanted.equals(applied.current())) {
            return;
        }
        if (DevicePresets.CUSTOM.equalsIgnoreCase(wanted)) {
            applied.set(wanted);
            applied.save();
            return;
        }
        Optional<DeviceSpec> spec = DevicePresets.byId(wanted);
        if (spec.isEmpty()) {
            LogUtils.getLogger().warn("lidar: unknown sensorPreset {}, nothing applied", wanted);
            return;
        }
        List<String> written = DevicePresets.applyTo(spec.get());
        applied.set(wanted);
        applied.save();
        LogUtils.getLogger().info("lidar: preset {} applied, options written: {}",
                spec.get().displayName(), written);
    }

    /**
     * Unlike versionOption, an entry with a matching key but another type is skipped and the
     * search continues; it throws only if no StringOption has the key.
     */
    private static Option.StringOption stringOption(String key) {
        for (Option option : Options.all()) {
            if (option.key().equals(key) && option instanceof Option.StringOption stringOption) {
                return stringOption;
            }
        }
        throw new IllegalStateException("lidar: the " + key + " option is missing from the registry");
    }

    /**
     * Runs for any ModConfigEvent on the mod bus without checking which config it concerns. The
     * order matters: migration and preset writes must finish before the apply loop reads the
     * options.
     */
    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        migrate();
        applyPresetIfChanged();
        for (Option option : Options.all()) {
            option.apply();
        }
    }
}
