// Stand-in for Minecraft's BlockColors (the game is not available here): the tint sources per block (grass only).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** The plains grass colour; the stand-in world is one plains biome everywhere. */
    private static final int PLAINS_GRASS = 0x91BD59;
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public BlockColors() {
        sources.put(Blocks.GRASS_BLOCK, List.of((state, level, pos) -> PLAINS_GRASS));
    }

    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
