// Stand-in for Mojang's byte buffer allocator (the game is not available here): a fixed-size native-order buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    ByteBuffer buffer;

    private ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    @Override
    public void close() {
        buffer = null;
    }
}
