// Stand-in for Forge's FMLJavaModLoadingContext (Forge is not available here): what a mod's constructor registers with the loader.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.config.ModConfig;

public final class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    /** The context of the mod being constructed. */
    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        current = this;
    }

    public static FMLJavaModLoadingContext current() {
        return current;
    }

    public String modId() {
        return modId;
    }

    public List<ModConfig> configs() {
        return configs;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, modId);
        spec.bind(config);
        configs.add(config);
    }

    public BusGroup getModBusGroup() {
        return MinecraftForge.EVENT_BUS;
    }
}
