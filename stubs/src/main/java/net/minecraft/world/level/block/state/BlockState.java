// Stand-in for Minecraft's BlockState (the game is not available here): the one state of a stand-in block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Each block has just one state here and a state has no properties, unlike Minecraft, where a
 * block has a state for every combination of its property values.
 */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean is(TagKey<Block> tag) { return block.hasTag(tag); }

    public boolean canOcclude() { return block.occludes(); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.defaultMapColor(); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.collisionFull(); }

    public FluidState getFluidState() { return block.fluid(); }

    @Override
    public String toString() { return "Block{minecraft:" + block.name() + "}"; }
}
