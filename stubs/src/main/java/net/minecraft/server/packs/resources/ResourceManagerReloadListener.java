// Stand-in for Minecraft's ResourceManagerReloadListener (the game is not available here): runs on each resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
