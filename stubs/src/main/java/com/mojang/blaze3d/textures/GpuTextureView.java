// Stand-in for Mojang's GPU texture view (the game is not available here): a named texture of one size.
package com.mojang.blaze3d.textures;

public record GpuTextureView(String label, int width, int height) {
}
