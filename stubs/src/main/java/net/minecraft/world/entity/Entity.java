// Stand-in for Minecraft's Entity (the game is not available here): position, rotation, motion, box from its type, custom name.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private Component customName;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.eyeHeight(); }

    public AABB getBoundingBox() {
        double r = getBbWidth() / 2.0;
        return new AABB(position.x - r, position.y, position.z - r, position.x + r, position.y + getBbHeight(), position.z + r);
    }

    /**
     * The partialTick argument is ignored here; the game interpolates between the previous and
     * current position.
     */
    public Vec3 getEyePosition(float partialTick) { return position.add(0, getEyeHeight(), 0); }

    /** Unit look vector: yaw 0 faces south (+z), yaw 90 west (-x); positive pitch looks down. */
    public Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }

    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }

    public boolean isAlive() { return !removed; }
    /**
     * This stub only sets a flag, so the entity stays in its level's entity list.
     */
    public void discard() { removed = true; }

    /** One game tick: moves by the motion. */
    public void tick() { position = position.add(deltaMovement); }
}
