// Stand-in for Mojang's vertex buffer builder (the game is not available here): writes vertices in its format into the allocator.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

public class BufferBuilder {
    private final ByteBufferBuilder allocator;
    private final VertexFormat format;
    private int vertices;

    /**
     * The topology argument is ignored in this stub, while the real builder keeps its mode for the
     * mesh it builds.
     */
    public BufferBuilder(ByteBufferBuilder allocator, PrimitiveTopology topology, VertexFormat format) {
        this.allocator = allocator;
        this.format = format;
    }

    private int at(String element) {
        return (vertices - 1) * format.getVertexSize() + format.offsetOf(element);
    }

    /**
     * Each call starts a new vertex without checking that the previous one got all its elements,
     * unlike the real builder, which throws.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertices++;
        int base = at("Position");
        allocator.buffer.putFloat(base, x).putFloat(base + 4, y).putFloat(base + 8, z);
        return this;
    }

    /** ARGB colour, stored as R, G, B, A bytes. */
    public BufferBuilder setColor(int argb) {
        int base = at("Color");
        allocator.buffer.put(base, (byte) (argb >> 16)).put(base + 1, (byte) (argb >> 8))
            .put(base + 2, (byte) argb).put(base + 3, (byte) (argb >>> 24));
        return this;
    }

    public BufferBuilder setLineWidth(float width) {
        allocator.buffer.putFloat(at("LineWidth"), width);
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(allocator.buffer.duplicate().order(allocator.buffer.order())
            .position(0).limit(vertices * format.getVertexSize()));
    }
}
