// Stand-in for Minecraft's BlockAndTintGetter (the game is not available here): a block view that tint sources can read (the client level).
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
