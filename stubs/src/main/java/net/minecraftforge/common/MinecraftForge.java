// Stand-in for Forge's MinecraftForge (Forge is not available here): the event bus and the config screens of the mods.
package net.minecraftforge.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class MinecraftForge {
    public static final BusGroup EVENT_BUS = new BusGroup();
    private static final Map<String, BiFunction<Minecraft, Screen, Screen>> CONFIG_SCREENS = new HashMap<>();

    private MinecraftForge() {}

    public static void registerConfigScreen(BiFunction<Minecraft, Screen, Screen> factory) {
        CONFIG_SCREENS.put(FMLJavaModLoadingContext.current().modId(), factory);
    }

    /** The config screen of that mod over parent, or null when the mod registered none. */
    public static Screen configScreen(String modId, Screen parent) {
        BiFunction<Minecraft, Screen, Screen> factory = CONFIG_SCREENS.get(modId);
        return factory == null ? null : factory.apply(Minecraft.getInstance(), parent);
    }
}
