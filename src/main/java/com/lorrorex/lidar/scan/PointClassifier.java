package com.lorrorex.lidar.scan;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mapping of a surface sample to an ASPRS LAS point classification.
 *
 * <p>The rules are checked in order: fluid is water, a rail is rail, snow is snow, leaves and logs are high
 * vegetation, flowers and crops are low vegetation, bare natural ground is ground, built material is building, and
 * anything else is unclassified.
 */
public final class PointClassifier {

    // ASPRS class values.
    /** 1 - Unclassified (default surface). */
    public static final byte UNCLASSIFIED = 1;
    /** 2 - Bare ground. */
    public static final byte GROUND = 2;
    /** 3 - Low vegetation. */
    public static final byte LOW_VEGETATION = 3;
    /** 5 - High vegetation. */
    public static final byte HIGH_VEGETATION = 5;
    /** 6 - Building. */
    public static final byte BUILDING = 6;
    /** 9 - Water. */
    public static final byte WATER = 9;
    /** 10 - Rail. */
    public static final byte RAIL = 10;
    /** 21 - Snow. */
    public static final byte SNOW = 21;

    private PointClassifier() {
    }

    /**
     * The facts {@link #classOf} needs about a surface sample, kept free of Minecraft types so the mapping is a pure
     * function.
     *
     * @param water {@code true} when the block holds a fluid
     * @param rail {@code true} for a rail
     * @param snow {@code true} for snow
     * @param leaves {@code true} for leaf foliage
     * @param wood {@code true} for logs and stems
     * @param smallPlant {@code true} for flowers and crops
     * @param naturalGround {@code true} for dirt, sand, and the stone the terrain is made of
     * @param built {@code true} for planks, masonry, and other made material
     */
    public record Surface(boolean water, boolean rail, boolean snow, boolean leaves, boolean wood, boolean smallPlant,
                          boolean naturalGround, boolean built) {
    }

    /**
     * Maps a surface sample to an ASPRS class.
     *
     * @param surface what the surface sample was found to be
     * @return the ASPRS class value
     */
    public static byte classOf(Surface surface) {
        // Checked first, so a block holding a fluid (a waterlogged one too) is water whatever else
        // it is tagged with. The order of these checks decides any block that carries several
        // tags.
        if (surface.water()) {
            return WATER;
        }
        if (surface.rail()) {
            return RAIL;
        }
        if (surface.snow()) {
            return SNOW;
        }
        // Leaves and logs win over small plants, ground and built material.
        if (surface.leaves() || surface.wood()) {
            return HIGH_VEGETATION;
        }
        if (surface.smallPlant()) {
            return LOW_VEGETATION;
        }
        // Ground is checked before built, so a block in both a ground tag and a built tag becomes
        // ground.
        if (surface.naturalGround()) {
            return GROUND;
        }
        if (surface.built()) {
            return BUILDING;
        }
        // Reached only when every flag is false, including an all-false Surface.
        return UNCLASSIFIED;
    }

    /**
     * Describes a block state as the {@link Surface} facts {@link #classOf} reads, from block tags and its fluid
     * state.
     *
     * @param state the surface block state
     * @return its surface facts
     */
    public static Surface surfaceOf(BlockState state) {
        // Arguments are positional and all boolean, so they must follow the record's component
        // order. A swap still compiles but moves blocks into the wrong class.
        return new Surface(
                !state.getFluidState().isEmpty(),
                state.is(BlockTags.RAILS),
                state.is(BlockTags.SNOW),
                state.is(BlockTags.LEAVES),
                state.is(BlockTags.LOGS),
                state.is(BlockTags.FLOWERS) || state.is(BlockTags.SMALL_FLOWERS) || state.is(BlockTags.CROPS),
                state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                        || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER),
                state.is(BlockTags.PLANKS) || state.is(BlockTags.STONE_BRICKS) || state.is(BlockTags.WOOL)
                        || state.is(BlockTags.CONCRETE) || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.WALLS)
                        || state.is(BlockTags.SLABS) || state.is(BlockTags.STAIRS));
    }

    /**
     * Convenience: maps a block state to an ASPRS class.
     *
     * @param state the surface block state
     * @return the ASPRS class value
     */
    public static byte classOf(BlockState state) {
        return classOf(surfaceOf(state));
    }
}
