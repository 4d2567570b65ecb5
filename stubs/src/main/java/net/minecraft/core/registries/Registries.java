// Stand-in for Minecraft's Registries (the game is not available here): keys of the registries used.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * Only four keys here, unlike Minecraft's Registries, which declares a key for every registry.
 */
public final class Registries {
    private Registries() {}

    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("particle_type"));
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Registry<Block>> BLOCK =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block"));
    public static final ResourceKey<Registry<Fluid>> FLUID =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));
}
