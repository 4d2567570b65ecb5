// Stand-in for Forge's RegisterParticleProvidersEvent (Forge is not available here): binds particle providers in the engine.
package net.minecraftforge.client.event;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public final class RegisterParticleProvidersEvent {
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> factory) {
        Minecraft.getInstance().particleEngine.register(type, factory);
    }
}
