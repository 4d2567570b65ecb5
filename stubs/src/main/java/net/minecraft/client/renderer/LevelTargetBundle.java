// Stand-in for Minecraft's level render targets (the game is not available here): the main target's handle, passed between frame passes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

public class LevelTargetBundle {
    public ResourceHandle<RenderTarget> main;
}
