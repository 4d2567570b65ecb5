// Stand-in for Minecraft's FluidState (the game is not available here): the fluid in a block (source), or empty.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == null; }

    public boolean is(TagKey<Fluid> tag) { return fluid != null && fluid.is(tag); }
}
