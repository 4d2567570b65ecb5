/*
 * Builds two render pipelines as static constants when the class is first loaded, both sharing the
 * globals snippet, the projection-matrix bind group and disabled culling. POINTS draws
 * position-and-colour vertices as GPU points with default depth testing, so nearer scan points
 * hide farther ones. EDL draws triangles through the vanilla screen-quad vertex shader with a
 * lidar fragment shader that reads a sampler bind group. Its blend factors DST_COLOR and ZERO give
 * src×dst + dst×0, so a framebuffer value of 0.8 under an EDL output of 0.5 becomes 0.4. An output
 * of 1.0 leaves the pixel unchanged, and lower outputs darken it.
 */
package com.lorrorex.lidar.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Render pipelines for the custom point-cloud rendering path.
 */
public final class LidarPipelines {

    /**
     * Point list with depth testing and depth writes.
     */
    public static final RenderPipeline POINTS = RenderPipeline
      .builder(RenderPipelines.GLOBALS_SNIPPET)
      .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
      .withLocation(Identifier.fromNamespaceAndPath("lidar", "pipeline/points"))
      .withVertexShader(Identifier.fromNamespaceAndPath("lidar", "core/lidar_point"))
      .withFragmentShader(Identifier.fromNamespaceAndPath("lidar", "core/lidar_point"))
      .withCull(false)
      .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
      .withPrimitiveTopology(PrimitiveTopology.POINTS)
      .withDepthStencilState(DepthStencilState.DEFAULT)
      .build();

    /**
     * Full-screen Eye Dome Lighting pass: its output is multiplied onto the
     * framebuffer (RGB only, no alpha writes), with no depth state.
     */
    public static final RenderPipeline EDL = RenderPipeline
      .builder(RenderPipelines.GLOBALS_SNIPPET)
      .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
      .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
      .withLocation(Identifier.fromNamespaceAndPath("lidar", "pipeline/edl"))
      .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
      .withFragmentShader(Identifier.fromNamespaceAndPath("lidar", "core/lidar_edl"))
      .withCull(false)
      .withColorTargetState(new ColorTargetState(
        Optional.of(new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO)),
        GpuFormat.RGBA8_UNORM,
        7
      ))
      .withDepthStencilState(Optional.empty())
      .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
      .build();

    /**
     * Private, so the class only holds the two pipeline constants and is never instantiated.
     */
    private LidarPipelines() {
    }
}
