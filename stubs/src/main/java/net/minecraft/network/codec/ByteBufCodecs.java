// Stand-in for Minecraft's ByteBufCodecs (the game is not available here): stream codecs for primitive values.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /**
     * Both codecs take only a RegistryFriendlyByteBuf here, while Minecraft's INT and FLOAT accept
     * any ByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT = new StreamCodec<>() {
        public Integer decode(RegistryFriendlyByteBuf buf) { return buf.readInt(); }
        public void encode(RegistryFriendlyByteBuf buf, Integer value) { buf.writeInt(value); }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Float> FLOAT = new StreamCodec<>() {
        public Float decode(RegistryFriendlyByteBuf buf) { return buf.readFloat(); }
        public void encode(RegistryFriendlyByteBuf buf, Float value) { buf.writeFloat(value); }
    };
}
