// Stand-in for Minecraft's LightLayer (the game is not available here): which light a brightness query reads.
package net.minecraft.world.level;

public enum LightLayer {
    SKY
}
