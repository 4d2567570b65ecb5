// Stand-in for Minecraft's Blocks (the game is not available here): the blocks the stand-in world offers, by name.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();
    private static final FluidState NO_FLUID = FluidState.EMPTY;

    public static final Block AIR = add(new Block("air", MapColor.NONE, false, false, 0, NO_FLUID));
    public static final Block STONE = add(new Block("stone", MapColor.STONE, true, true, 1, NO_FLUID, BlockTags.BASE_STONE_OVERWORLD));
    public static final Block DIRT = add(new Block("dirt", MapColor.DIRT, true, true, 1, NO_FLUID, BlockTags.DIRT));
    public static final Block GRASS_BLOCK = add(new Block("grass_block", MapColor.GRASS, true, true, 1, NO_FLUID, BlockTags.DIRT));
    public static final Block SAND = add(new Block("sand", MapColor.SAND, true, true, 1, NO_FLUID, BlockTags.SAND));
    public static final Block OAK_PLANKS = add(new Block("oak_planks", MapColor.WOOD, true, true, 1, NO_FLUID, BlockTags.PLANKS));
    public static final Block OAK_LOG = add(new Block("oak_log", MapColor.WOOD, true, true, 1, NO_FLUID, BlockTags.LOGS));
    public static final Block OAK_LEAVES = add(new Block("oak_leaves", MapColor.PLANT, false, true, 1, NO_FLUID, BlockTags.LEAVES));
    public static final Block GLASS = add(new Block("glass", MapColor.NONE, false, true, 1, NO_FLUID, BlockTags.IMPERMEABLE));
    public static final Block ICE = add(new Block("ice", MapColor.ICE, false, true, 1, NO_FLUID, BlockTags.ICE));
    public static final Block WATER = add(new Block("water", MapColor.WATER, false, false, 0, Fluids.WATER.defaultFluidState()));
    public static final Block LAVA = add(new Block("lava", MapColor.FIRE, false, false, 0, Fluids.LAVA.defaultFluidState()));
    public static final Block SNOW_BLOCK = add(new Block("snow_block", MapColor.SNOW, true, true, 1, NO_FLUID, BlockTags.SNOW));
    /**
     * The rail's outline is a full cube here; the game's rail outline is a thin flat box.
     */
    public static final Block RAIL = add(new Block("rail", MapColor.NONE, false, false, 1, NO_FLUID, BlockTags.RAILS));
    /**
     * The poppy's outline is also a full cube, where the game's flower outline is a smaller box.
     */
    public static final Block POPPY = add(new Block("poppy", MapColor.PLANT, false, false, 1, NO_FLUID, BlockTags.SMALL_FLOWERS, BlockTags.FLOWERS));
    public static final Block STONE_SLAB = add(new Block("stone_slab", MapColor.STONE, false, false, 0.5, NO_FLUID, BlockTags.SLABS));
    public static final Block STONE_BRICKS = add(new Block("stone_bricks", MapColor.STONE, true, true, 1, NO_FLUID, BlockTags.STONE_BRICKS));
    public static final Block WHITE_WOOL = add(new Block("white_wool", MapColor.SNOW, true, true, 1, NO_FLUID, BlockTags.WOOL));

    private static Block add(Block block) {
        BY_NAME.put(block.name, block);
        return block;
    }

    /** The block named "stone" or "minecraft:stone", or null. */
    public static Block byName(String name) {
        // Only the blocks listed in this class are known, unlike the game's block registry; any
        // other id, or another namespace, gives null.
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }

    public static Iterable<Block> all() { return BY_NAME.values(); }
}
