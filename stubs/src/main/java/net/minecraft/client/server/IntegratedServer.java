// Stand-in for Minecraft's singleplayer server (not available here): only the joined world's data.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(WorldData worldData) {
        this.worldData = worldData;
    }

    public WorldData getWorldData() {
        return worldData;
    }
}
