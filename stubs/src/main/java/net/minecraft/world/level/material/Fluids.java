// Stand-in for Minecraft's Fluids (the game is not available here): the fluids the stand-in world has.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid WATER = new Fluid("water", FluidTags.WATER);
    public static final Fluid LAVA = new Fluid("lava", FluidTags.LAVA);
}
