package com.lorrorex.lidar.scan;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Mapping of a surface to its optical targets: reflectance, specular exponent and transmittance.
 *
 * <p>The values are approximate. The base reflectance is the Minecraft map-colour luminance, scaled up for foliage
 * (which is bright in the near infrared); fluids, ice and see-through blocks use fixed targets.
 */
public final class Reflectance {

    /**
     * The optical targets a surface (or a scanned entity) carries: how much light it returns, how directionally
     * ({@code 1} diffuse … high specular), and how much passes through it instead (glass, foliage).
     *
     * @param reflectance fraction of light reflected, in [0, 1]
     * @param specularExponent Blinn-Phong shininess (1 = diffuse; larger = tighter mirror highlight)
     * @param transmittance fraction of light passed through (glass, thin foliage), in [0, 1)
     */
    public record Target(double reflectance, double specularExponent, double transmittance) {}

    /**
     * Optics for a scanned living entity.
     */
    public static final Target LIVING = new Target(0.40, 1.0, 0.0);

    /**
     * Optics for a scanned dropped item or other object: a modest fixed return.
     */
    public static final Target OBJECT = new Target(0.25, 1.0, 0.0);

    /**
     * The targets kept for an entity hit: {@link #LIVING} for a living entity, {@link #OBJECT} for anything else.
     *
     * @param living whether the hit was a living entity (vs an item or other entity)
     * @return the entity's optics
     */
    public static Target ofEntity(boolean living) {
        return living ? LIVING : OBJECT;
    }

    private static final Target WATER = new Target(0.03, 6.0, 0.35);
    private static final Target LAVA = new Target(0.50, 1.0, 0.0);
    private static final Target GLASS = new Target(0.04, 6.0, 0.92);
    private static final Target METAL_EXPONENT_SOURCE = new Target(0.0, 8.0, 0.0);
    // Foliage passes a real fraction of light.
    private static final double LEAVES_TRANSMITTANCE = 0.55;
    private static final double OPAQUE_TRANSMITTANCE = 0.0;
    // Leaves are strong in the near infrared even when dark in the visible map colour.
    private static final double LEAVES_INFRARED_FACTOR = 1.4;
    // Fallback for blocks whose map colour is NONE.
    private static final double DEFAULT_REFLECTANCE = 0.2;
    private static final double MIN_REFLECTANCE = 0.02;
    private static final double MAX_REFLECTANCE = 0.95;

    private Reflectance() {
    }

    /**
     * Computes the optical targets of a surface: fixed targets for fluids, ice and see-through blocks, otherwise
     * reflectance from map colour, tuned up for foliage.
     *
     * @param state the surface block state
     * @param level the level, for map-colour lookup
     * @param pos the surface position
     * @return the surface's reflectance targets
     */
    public static Target of(BlockState state, BlockGetter level, BlockPos pos) {
        if (!state.getFluidState().isEmpty()) {
            // Any fluid other than lava, including water in a waterlogged block, gets the water
            // targets.
            return state.getFluidState().is(FluidTags.LAVA) ? LAVA : WATER;
        }
        // && binds tighter than ||, so ice is always glass-like. Impermeable blocks count only
        // when they do not occlude.
        if (state.is(BlockTags.ICE) || state.is(BlockTags.IMPERMEABLE) && !state.canOcclude()) {
            return GLASS;
        }
        double base = mapColorLuminance(state, level, pos);
        boolean leaves = state.is(BlockTags.LEAVES);
        if (leaves) {
            // The scaling happens before clamping. For example, a luminance of 0.6 becomes 0.84,
            // and 0.7 becomes 0.98, which is then clamped to 0.95.
            base *= LEAVES_INFRARED_FACTOR;
        }
        // Keeps reflectance in [0.02, 0.95]. A black map colour still returns 0.02, and the NONE
        // fallback of 0.2 passes through unchanged.
        double reflectance = clamp(base);
        // Only leaves transmit light here. Every other block on this path is opaque.
        double transmittance = leaves ? LEAVES_TRANSMITTANCE : OPAQUE_TRANSMITTANCE;
        // Beacon base blocks get a tighter mirror lobe, everything else is diffuse.
        double exponent = state.is(BlockTags.BEACON_BASE_BLOCKS) ? METAL_EXPONENT_SOURCE.specularExponent() : 1.0;
        return new Target(reflectance, exponent, transmittance);
    }

    private static double mapColorLuminance(BlockState state, BlockGetter level, BlockPos pos) {
        MapColor color = state.getMapColor(level, pos);
        // NONE is given a fixed fallback instead of having its packed colour read as a luminance.
        if (color == MapColor.NONE) {
            return DEFAULT_REFLECTANCE;
        }
        // col packs colour as 0xRRGGBB. Each channel is shifted down, masked to 8 bits, and scaled
        // to [0, 1].
        int packed = color.col;
        double red = ((packed >> 16) & 0xFF) / 255.0;
        double green = ((packed >> 8) & 0xFF) / 255.0;
        double blue = (packed & 0xFF) / 255.0;
        // These are Rec. 601 luma weights and sum to 1. For example, 0x808080 gives about 0.502,
        // and 0xFFFFFF gives 1.0, which the caller clamps to 0.95.
        return 0.299 * red + 0.587 * green + 0.114 * blue;
    }

    private static double clamp(double value) {
        return Math.min(Math.max(value, MIN_REFLECTANCE), MAX_REFLECTANCE);
    }
}
