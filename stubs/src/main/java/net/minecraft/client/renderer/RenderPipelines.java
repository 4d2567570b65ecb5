// Stand-in for Minecraft's built-in render pipelines (the game is not available here): the globals snippet and the debug point pipeline.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET =
        RenderPipeline.builder().withBindGroupLayout(BindGroupLayouts.GLOBALS).buildSnippet();

    /** Points sized per vertex by their line width. */
    public static final RenderPipeline DEBUG_POINTS = RenderPipeline.builder(GLOBALS_SNIPPET)
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withLocation(Identifier.withDefaultNamespace("pipeline/debug_points"))
        .withVertexShader(Identifier.withDefaultNamespace("core/debug_point"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/debug_point"))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_LINE_WIDTH)
        .withPrimitiveTopology(PrimitiveTopology.POINTS)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .build();

    private RenderPipelines() {
    }
}
