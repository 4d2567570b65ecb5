// Stand-in for Minecraft's bind group layouts (the game is not available here): the uniform blocks and samplers pipelines bind.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import java.util.List;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = new BindGroupLayout(List.of("Globals"));
    public static final BindGroupLayout MATRICES_PROJECTION = new BindGroupLayout(List.of("DynamicTransforms", "Projection"));
    public static final BindGroupLayout IN_SAMPLER = new BindGroupLayout(List.of("InSampler"));

    private BindGroupLayouts() {
    }
}
