// Stand-in for Minecraft's cloud setting (the game is not available here).
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
