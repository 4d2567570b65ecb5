// Stand-in for Mojang's GPU buffer slice (the game is not available here): a byte range of a buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
