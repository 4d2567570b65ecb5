// Stand-in for Minecraft's ResourceManager (the game is not available here): the game's resources (the classpath), passed to reload listeners.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
