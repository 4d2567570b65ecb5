// Stand-in for Mojang's GPU buffer (the game is not available here): keeps a copy of its bytes until closed.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public final String label;
    private ByteBuffer data;

    public GpuBuffer(String label, int usage, ByteBuffer source) {
        this.label = label;
        this.data = ByteBuffer.allocate(source.remaining()).order(source.order()).put(source.duplicate()).flip();
    }

    public int size() {
        return data().remaining();
    }

    /** The bytes; throws once the buffer is closed. */
    public ByteBuffer data() {
        if (data == null) throw new IllegalStateException("GPU buffer '" + label + "' used after close");
        return data.duplicate().order(data.order());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    @Override
    public void close() {
        data = null;
    }
}
