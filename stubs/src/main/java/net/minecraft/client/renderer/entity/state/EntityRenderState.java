// Stand-in for Minecraft's EntityRenderState (the game is not available here): what a frame draws of one entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public Component nameTag;
    public Component scoreText;
    public boolean isDiscrete;
    /** Where the name tag sits, relative to the entity position. */
    public Vec3 nameTagAttachment;
    /** Packed light: block light << 4 | sky light << 20. */
    public int lightCoords;
}
