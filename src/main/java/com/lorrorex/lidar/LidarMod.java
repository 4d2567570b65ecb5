/*
 * The mod entry point. It registers the CLIENT config spec and the particle types in every
 * environment. On the client only, it also adds the settings screen factory and the welcome gate.
 */
package com.lorrorex.lidar;

import com.lorrorex.lidar.client.WelcomeGate;
import com.lorrorex.lidar.client.gui.LidarSettingsScreen;
import com.lorrorex.lidar.particle.LidarParticles;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(LidarMod.MODID)
public final class LidarMod {

    public static final String MODID = "lidar";

    public LidarMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        LidarParticles.TYPES.register(context.getModBusGroup());

        // These hooks reference client-side classes, so they are registered only on the client
        // distribution.
        if (FMLEnvironment.dist.isClient()) {
            MinecraftForge.registerConfigScreen(
                    (minecraft, parent) -> new LidarSettingsScreen(parent, null));
            WelcomeGate.register();
        }
    }
}
