// Stand-in for Minecraft's ClipContext (the game is not available here): a block raycast's segment and which shapes/fluids it hits.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Fluid fluid() { return fluid; }

    public enum Block { OUTLINE }

    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
