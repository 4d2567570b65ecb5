// Stand-in for Minecraft's frame timer (the game is not available here): handed to frame passes; the mod reads nothing from it.
package net.minecraft.client;

public final class DeltaTracker {
}
