// Stand-in for Mojang's GPU sampler (the game is not available here): filtering and edge clamping.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
