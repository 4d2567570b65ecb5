// Stand-in for Minecraft's LivingEntity (the game is not available here): an entity with a body (scale 1) and the yaw it is drawn at.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getScale() { return 1.0f; }
}
