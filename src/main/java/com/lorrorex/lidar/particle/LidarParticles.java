/*
 * Registers a single particle type, "point", through a Forge DeferredRegister for the
 * particle-type registry under the mod id. The type supplies LidarPointOptions' map codec for data
 * form and its stream codec for the network. POINT resolves only after TYPES has been registered
 * on the mod event bus.
 */
package com.lorrorex.lidar.particle;

import com.lorrorex.lidar.LidarMod;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

// The scanner point particle type, registered with overrideLimiter set to true.
public final class LidarParticles {
    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, LidarMod.MODID);

    public static final RegistryObject<ParticleType<LidarPointOptions>> POINT = TYPES.register("point",
            () -> new ParticleType<>(true) {
                @Override
                public MapCodec<LidarPointOptions> codec() {
                    return LidarPointOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, LidarPointOptions> streamCodec() {
                    return LidarPointOptions.STREAM_CODEC;
                }
            });

    /**
     * Holder of static registry fields only, so it is never instantiated.
     */
    private LidarParticles() {}
}
