// Stand-in for Minecraft's Block (the game is not available here): a block kind with map colour, tags, occlusion, shape and fluid.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    final String name;
    final MapColor mapColor;
    final Set<TagKey<Block>> tags;
    final boolean occludes, collisionFull;
    /** Top of the outline box in block units (1 = full cube, 0.5 = slab, 0 = none). */
    final double outlineHeight;
    final FluidState fluid;
    private final BlockState defaultState;

    @SafeVarargs
    Block(String name, MapColor mapColor, boolean occludes, boolean collisionFull, double outlineHeight, FluidState fluid,
            TagKey<Block>... tags) {
        this.name = name;
        this.mapColor = mapColor;
        this.occludes = occludes;
        this.collisionFull = collisionFull;
        this.outlineHeight = outlineHeight;
        this.fluid = fluid;
        this.tags = Set.of(tags);
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** The block's id path, e.g. "stone" (its id is minecraft:&lt;name&gt;). */
    public String name() { return name; }

    public MapColor defaultMapColor() { return mapColor; }

    public boolean hasTag(TagKey<Block> tag) { return tags.contains(tag); }

    public boolean occludes() { return occludes; }

    public boolean collisionFull() { return collisionFull; }

    public double outlineHeight() { return outlineHeight; }

    public FluidState fluid() { return fluid; }

    @Override
    public String toString() { return "Block{minecraft:" + name + "}"; }
}
