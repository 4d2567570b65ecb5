// Stand-in for Forge's ModConfig (Forge is not available here): a mod's config spec, its type and file; queues reloads after saves.
package net.minecraftforge.fml.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String modId) {
    private static final Set<ModConfig> PENDING_RELOADS = new LinkedHashSet<>();

    public enum Type { COMMON, CLIENT, SERVER }

    /** The file name under the config directory, e.g. lidar-client.toml. */
    public String fileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Called when the config file was written: the game reloads it at the start of the next tick. */
    public static synchronized void queueReload(ModConfig config) {
        PENDING_RELOADS.add(config);
    }

    public static synchronized List<ModConfig> takePendingReloads() {
        List<ModConfig> pending = new ArrayList<>(PENDING_RELOADS);
        PENDING_RELOADS.clear();
        return pending;
    }
}
