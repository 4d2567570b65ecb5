// Stand-in for Minecraft's RegistryFriendlyByteBuf (the game is not available here): a growable big-endian byte buffer.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Unlike the game's buffer, which wraps a Netty ByteBuf and registry access, this stub is built
 * with no arguments over its own array.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf writeInt(int value) {
        if (writerIndex + 4 > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + 4));
        ByteBuffer.wrap(bytes, writerIndex, 4).putInt(value);
        writerIndex += 4;
        return this;
    }

    public int readInt() {
        if (readerIndex + 4 > writerIndex) throw new IndexOutOfBoundsException("readInt past end " + writerIndex);
        int value = ByteBuffer.wrap(bytes, readerIndex, 4).getInt();
        readerIndex += 4;
        return value;
    }

    public RegistryFriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }
}
