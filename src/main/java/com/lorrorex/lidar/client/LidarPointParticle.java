/*
 * Draws one scan point as a stationary, fully lit, opaque quad. The provider copies colour, size
 * and lifetime from LidarPointOptions into the particle and ignores spawn velocity and randomness.
 * The particle removes itself once its age reaches its lifetime.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.particle.LidarPointOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A single stationary, fully lit point drawn from {@code lidar:point}. */
@OnlyIn(Dist.CLIENT)
public class LidarPointParticle extends SingleQuadParticle {

  LidarPointParticle(ClientLevel level, double x, double y, double z, LidarPointOptions options, SpriteSet sprites) {
    // Only the first sprite is used, so the point never animates.
    super(level, x, y, z, sprites.first());
    hasPhysics = false;
    gravity = 0.0F;
    friction = 1.0F;
    xd = 0.0;
    yd = 0.0;
    zd = 0.0;
    quadSize = options.size();
    // The clamp keeps a zero or negative lifetime from removing the point on its first tick.
    lifetime = Math.max(1, options.lifetimeTicks());
    int rgb = options.colorRgb();
    // Unpacks 0xRRGGBB into 0–1 channels. For example, 0xFF8000 gives red 1.0, green about 0.50
    // and blue 0.0.
    rCol = ((rgb >> 16) & 0xFF) / 255.0F;
    gCol = ((rgb >> 8) & 0xFF) / 255.0F;
    bCol = (rgb & 0xFF) / 255.0F;
    alpha = 1.0F;
  }

  @Override
  public void tick() {
    // Age is compared before it is incremented, so with a lifetime of 3, ages 0 to 2 pass and the
    // fourth tick removes the point. No movement runs because super.tick() is not called.
    if (age++ >= lifetime) {
      remove();
    }
  }

  protected int getLightCoords(float partialTick) {
    // Full brightness, independent of world light.
    return 15728880;
  }

  @Override
  protected Layer getLayer() {
    return Layer.OPAQUE;
  }

  /** Provider reading colour, size and lifetime out of {@link LidarPointOptions}. */
  @OnlyIn(Dist.CLIENT)
  public static class Provider implements ParticleProvider<LidarPointOptions> {
    private final SpriteSet sprites;

    public Provider(SpriteSet sprites) {
      this.sprites = sprites;
    }

    @Override
    public Particle createParticle(LidarPointOptions type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random) {
      return new LidarPointParticle(level, x, y, z, type, sprites);
    }
  }
}
