// Stand-in for Minecraft's ClientLevel (the game is not available here): the client's level; block changes reach the renderer, particles the engine, sounds stdout.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level implements BlockAndTintGetter {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** Sets a block; a change is reported to the level renderer as in the game. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        Minecraft.getInstance().levelRenderer.blockChanged(this, pos, old, state, flags);
        return true;
    }

    public void addEntity(Entity entity) { entities.add(entity); }

    public Iterable<Entity> entitiesForRendering() { return entities; }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, dx, dy, dz);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        System.out.println("sound: " + sound.location());
    }
}
