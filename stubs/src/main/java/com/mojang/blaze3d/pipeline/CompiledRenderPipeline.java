// Stand-in for Mojang's compiled pipeline (the game is not available here): whether its shaders compiled.
package com.mojang.blaze3d.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline, boolean isValid) {
}
