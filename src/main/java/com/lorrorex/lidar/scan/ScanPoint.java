package com.lorrorex.lidar.scan;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One measured return: where it was, its color, and in which dimension it was seen.
 *
 * <p>The trailing fields are LAS attributes: {@link #intensity8} is an 8-bit return
 * intensity and {@link #classification} a class code.
 * {@link #scanAngleRaw} is the beam's angle off nadir as LAS "scan angle" (units of
 * 0.006 deg, {@code 0} = straight down, {@code 30000} = straight up). The three-arg
 * convenience constructor fills {@code 0}/{@code 0}/{@code 0}.
 */
public record ScanPoint(Vec3 position, int colorRgb, ResourceKey<Level> dimension, int intensity8, byte classification, short scanAngleRaw) {

    /**
     * Convenience constructor with the LAS attributes zeroed.
     */
    public ScanPoint(Vec3 position, int colorRgb, ResourceKey<Level> dimension) {
        // All three LAS attributes are zero. A scan angle of 0 means straight down, so points built
        // this way read as nadir returns with zero intensity and class 0.
        this(position, colorRgb, dimension, 0, (byte) 0, (short) 0);
    }
}
