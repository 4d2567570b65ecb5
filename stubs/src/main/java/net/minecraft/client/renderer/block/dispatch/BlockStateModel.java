// Stand-in for Minecraft's BlockStateModel (the game is not available here): adds the parts of the variant the random source picks.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.model.data.ModelData;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts, ModelData data);
}
