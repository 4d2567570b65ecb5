package com.lorrorex.lidar.client;

import com.lorrorex.lidar.particle.LidarParticles;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lidar", value = Dist.CLIENT)
public final class LidarParticleProviders {

    private LidarParticleProviders() {
    }

    @SubscribeEvent
    static void onRegister(RegisterParticleProvidersEvent event) {
        // Binds the point particle type to its provider. The particle draws the first sprite of
        // the set it receives here.
        event.registerSpriteSet(LidarParticles.POINT.get(), LidarPointParticle.Provider::new);
    }
}
