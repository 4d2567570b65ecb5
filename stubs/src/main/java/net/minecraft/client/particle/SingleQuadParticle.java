// Stand-in for Minecraft's SingleQuadParticle (the game is not available here): a particle drawn as one camera-facing sprite quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f;
    protected float rCol = 1f, gCol = 1f, bCol = 1f, alpha = 1f;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    public enum Layer { OPAQUE, TRANSLUCENT }
}
