// Stand-in for Mojang's built mesh (the game is not available here): the vertex bytes a BufferBuilder wrote.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertices;

    MeshData(ByteBuffer vertices) {
        this.vertices = vertices;
    }

    public ByteBuffer vertexBuffer() {
        return vertices;
    }

    @Override
    public void close() {
    }
}
