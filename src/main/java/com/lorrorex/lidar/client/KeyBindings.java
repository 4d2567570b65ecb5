/*
 * Declares the mod's seven key mappings under one "scan" category, with default keys V, Z, N, H,
 * B, J and K. Each is registered with Forge when the client's key-mapping registration event
 * fires. all() returns the same seven in a different order from registration.
 */
package com.lorrorex.lidar.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lorrorex.lidar.LidarMod;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class KeyBindings {

    /**
     * Static fields initialise in textual order, so this category exists before the mappings below
     * reference it.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(LidarMod.MODID, "scan"));

    /**
     * The first argument is the translation key shown on the controls screen.
     */
    public static final KeyMapping SCAN = new KeyMapping(
            "key.lidar.scan", InputConstants.Type.KEYSYM, InputConstants.KEY_V, CATEGORY);
    public static final KeyMapping CYCLE_MODE = new KeyMapping(
            "key.lidar.cycle_mode", InputConstants.Type.KEYSYM, InputConstants.KEY_Z, CATEGORY);
    public static final KeyMapping CLEAR_CLOUD = new KeyMapping(
            "key.lidar.clear_cloud", InputConstants.Type.KEYSYM, InputConstants.KEY_N, CATEGORY);
    public static final KeyMapping MAP_SCAN = new KeyMapping(
            "key.lidar.map_scan", InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);
    public static final KeyMapping TOGGLE_WORLD = new KeyMapping(
            "key.lidar.toggle_world", InputConstants.Type.KEYSYM, InputConstants.KEY_B, CATEGORY);
    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.lidar.open_settings", InputConstants.Type.KEYSYM, InputConstants.KEY_J, CATEGORY);
    public static final KeyMapping EXPORT_CLOUD = new KeyMapping(
            "key.lidar.export_cloud", InputConstants.Type.KEYSYM, InputConstants.KEY_K, CATEGORY);

    public static List<KeyMapping> all() {
        return List.of(SCAN, CYCLE_MODE, MAP_SCAN, OPEN_SETTINGS, EXPORT_CLOUD, CLEAR_CLOUD, TOGGLE_WORLD);
    }

    private KeyBindings() {}

    /**
     * A mapping must be registered here to appear in controls and receive input; adding it to
     * all() alone does not register it.
     */
    @SubscribeEvent
    static void onRegister(RegisterKeyMappingsEvent event) {
        event.register(SCAN);
        event.register(CYCLE_MODE);
        event.register(CLEAR_CLOUD);
        event.register(MAP_SCAN);
        event.register(TOGGLE_WORLD);
        event.register(OPEN_SETTINGS);
        event.register(EXPORT_CLOUD);
    }
}
