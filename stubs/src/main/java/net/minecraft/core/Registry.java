// Stand-in for Minecraft's Registry (the game is not available here): only a type marker for registry keys.
package net.minecraft.core;

public interface Registry<T> {
}
