/*
 * Record of the options one point particle carries, with two encodings that must stay in step with
 * its three components. CODEC is the keyed data form and STREAM_CODEC is the positional network
 * form. getType ties each instance back to the registered type, so the options only work once
 * registration has happened.
 */
package com.lorrorex.lidar.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

// Per-particle parameters: RGB color, size and lifetime in ticks, with a
// codec and a stream codec for the particle type.
public record LidarPointOptions(int colorRgb, float size, int lifetimeTicks) implements ParticleOptions {
    /**
     * Data keys differ from the component names ("color", "lifetime"), and color goes through the
     * RGB color codec rather than a plain int.
     */
    public static final MapCodec<LidarPointOptions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ExtraCodecs.RGB_COLOR_CODEC.fieldOf("color").forGetter(LidarPointOptions::colorRgb),
            Codec.FLOAT.fieldOf("size").forGetter(LidarPointOptions::size),
            Codec.INT.fieldOf("lifetime").forGetter(LidarPointOptions::lifetimeTicks)
    ).apply(instance, LidarPointOptions::new));

    /**
     * Network form writes color as a plain int, then size, then lifetime, in that order. The order
     * must match the constructor's parameter order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LidarPointOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, LidarPointOptions::colorRgb,
            ByteBufCodecs.FLOAT, LidarPointOptions::size,
            ByteBufCodecs.INT, LidarPointOptions::lifetimeTicks,
            LidarPointOptions::new);

    @Override
    public ParticleType<LidarPointOptions> getType() {
        // Looks the registry entry up on each call rather than caching it.
        return LidarParticles.POINT.get();
    }
}
