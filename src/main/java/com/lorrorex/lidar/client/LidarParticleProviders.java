/*
 * Hooks two client-side registration events: one binds the lidar point particle type to a provider
 * built from its sprite set, and the other registers a resource reload listener that empties three
 * scan caches. Forge calls both static handlers on the client only.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.particle.LidarParticles;
import com.lorrorex.lidar.scan.BlockModelShape;
import com.lorrorex.lidar.scan.BlockTexture;
import com.lorrorex.lidar.scan.EntityModelShape;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class LidarParticleProviders {

    private LidarParticleProviders() {
    }

    @SubscribeEvent
    static void onRegister(RegisterParticleProvidersEvent event) {
        // Provider::new receives the sprite set Forge loads for the POINT type, and each provider
        // hands it to every particle it creates.
        event.registerSpriteSet(LidarParticles.POINT.get(), LidarPointParticle.Provider::new);
    }

    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cached block textures, block models and entity models come from the resource packs.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // All three caches are emptied in one callback on each reload, so no entry derived
            // from the previous packs survives.
            BlockTexture.clearCache();
            BlockModelShape.clearCache();
            EntityModelShape.clearCache();
        });
    }
}
