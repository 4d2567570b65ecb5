// Stand-in for Minecraft's SoundEvent (the game is not available here): a sound named by its identifier.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
