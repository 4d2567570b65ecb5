// Stand-in for Mojang's depth-stencil state (the game is not available here): depth test and depth write.
package com.mojang.blaze3d.pipeline;

public record DepthStencilState(boolean depthTest, boolean depthWrite) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
}
