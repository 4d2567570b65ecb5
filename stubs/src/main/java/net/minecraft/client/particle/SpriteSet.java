// Stand-in for Minecraft's SpriteSet (the game is not available here): the sprites a particle type's JSON lists.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite first();
}
