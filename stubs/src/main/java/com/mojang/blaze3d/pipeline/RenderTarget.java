// Stand-in for Mojang's render target (the game is not available here): a colour and a depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color;
    private final GpuTextureView depth;

    public RenderTarget(String name, int width, int height) {
        color = new GpuTextureView(name + " color", width, height);
        depth = new GpuTextureView(name + " depth", width, height);
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
